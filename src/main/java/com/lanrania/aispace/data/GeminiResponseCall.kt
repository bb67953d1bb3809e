/*
 * Executes a Gemini request and returns the reply text, in the same order as the other text calls:
 * status check, JSON error check, then extraction through the service's Gemini parser. Each
 * failure comes back as a message string, not an exception.
 */
package com.lanrania.aispace.data

import com.lanrania.aispace.R
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Gemini 响应调用类
 * 处理 Google Gemini API 的响应请求
 */
internal class GeminiResponseCall(
    private val client: OkHttpClient,
    private val request: Request,
    private val service: OnlineModelApiService,
) {
    /**
     * 调用 Gemini 响应接口
     * @return AI 响应文本
     */
    suspend operator fun invoke(): String {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errText = response.body?.string()
                return ModelErrorParser.parseHttpError(response.code, response.message, errText)
            }
            val body = response.body?.string().orEmpty()
            val responseError = ModelErrorParser.extractErrorFromJson(body)
            if (responseError != null) {
                return ModelErrorParser.normalizeUserError(responseError)
            }
            val output = service.extractGeminiText(body)
            // Empty or whitespace-only extracted text is replaced by the normalized no-content
            // message instead of being returned as is.
            return output.ifBlank {
                ModelErrorParser.normalizeUserError(service.repository.context.getString(R.string.error_no_content))
            }
        }
    }
}
