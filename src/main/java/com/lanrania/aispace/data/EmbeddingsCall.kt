/*
 * Executes an embeddings request and hands the body to the service's parser, which yields one
 * float list per vector. Unlike the text calls, an HTTP failure is thrown as IllegalStateException
 * carrying the parsed error message, so callers must catch it.
 */
package com.lanrania.aispace.data

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Embeddings 调用类
 * 处理 Embeddings 请求
 */
internal class EmbeddingsCall(
    private val client: OkHttpClient,
    private val request: Request,
    private val service: OnlineModelApiService,
) {
    /**
     * 调用 Embeddings 接口
     * @return 文本向量的二维列表
     */
    suspend operator fun invoke(): List<List<Float>> {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errText = response.body?.string()
                val errMsg = ModelErrorParser.parseHttpError(response.code, response.message, errText)
                throw IllegalStateException(errMsg)
            }
            val body = response.body?.string().orEmpty()
            return service.parseEmbeddingsResponse(body)
        }
    }
}
