/*
 * Executes one prepared request with the OkHttp client and reduces the reply to a single string.
 * Each failure path returns a user-facing message string rather than throwing, so callers get
 * either model text or error text through the same return value.
 */
package com.lanrania.aispace.data

import com.lanrania.aispace.R
import okhttp3.OkHttpClient

/**
 * AI 响应调用类
 * 处理 AI 响应请求
 */
internal class AiResponseCall(
    private val client: OkHttpClient,
    private val prepared: OnlineModelApiService.PreparedOpenAiRequest,
    private val service: OnlineModelApiService,
) {
    /**
     * 调用 AI 响应接口
     */
    suspend operator fun invoke(): String {
        client.newCall(prepared.request).execute().use { response ->
            if (!response.isSuccessful) {
                val errText = response.body?.string()
                return ModelErrorParser.parseHttpError(response.code, response.message, errText)
            }
            // A null body gets its own empty-response message, unlike the other calls here, which
            // substitute an empty string and carry on.
            val body = response.body?.string() ?: return ModelErrorParser.normalizeUserError(
                service.repository.context.getString(R.string.error_empty_response)
            )
            val responseError = ModelErrorParser.extractErrorFromJson(body)
            if (responseError != null) {
                return ModelErrorParser.normalizeUserError(responseError)
            }
            val output = service.extractTextFromJson(body)
            return output.ifBlank {
                ModelErrorParser.normalizeUserError(service.repository.context.getString(R.string.error_no_content))
            }
        }
    }
}
