/*
 * Executes a Gemini embeddings request and passes the body to the service's Gemini-specific parser
 * to get one float list per vector. A non-success status is thrown as IllegalStateException with
 * the parsed message, and a missing body is parsed as an empty string.
 */
package com.lanrania.aispace.data

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Gemini Embeddings 调用类
 * 处理 Google Gemini 的 Embeddings 请求
 */
internal class GeminiEmbeddingsCall(
    private val client: OkHttpClient,
    private val request: Request,
    private val service: OnlineModelApiService,
) {
    /**
     * 调用 Gemini Embeddings 接口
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
            return service.parseGeminiEmbeddings(body)
        }
    }
}
