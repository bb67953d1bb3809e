/*
 * Executes an Anthropic-format request and returns the reply as one string. The checks run in
 * order: HTTP status, then an error object inside a successful JSON body, then text extraction
 * through the service. Each failure is returned as a message string instead of being thrown.
 */
package com.lanrania.aispace.data

import com.lanrania.aispace.R
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Anthropic 响应调用类
 * 处理 Anthropic API 的响应请求
 */
internal class AnthropicResponseCall(
    private val client: OkHttpClient,
    private val request: Request,
    private val service: OnlineModelApiService,
) {
    /**
     * 调用 Anthropic 响应接口
     * @return AI 响应文本
     */
    suspend operator fun invoke(): String {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errText = response.body?.string()
                return ModelErrorParser.parseHttpError(response.code, response.message, errText)
            }
            // A missing body becomes an empty string, which then goes through the JSON error check
            // and extraction rather than returning early.
            val body = response.body?.string().orEmpty()
            val responseError = ModelErrorParser.extractErrorFromJson(body)
            if (responseError != null) {
                return ModelErrorParser.normalizeUserError(responseError)
            }
            val output = service.extractAnthropicText(body)
            return output.ifBlank {
                ModelErrorParser.normalizeUserError(service.repository.context.getString(R.string.error_no_content))
            }
        }
    }
}
