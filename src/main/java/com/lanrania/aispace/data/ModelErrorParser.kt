package com.lanrania.aispace.data

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.JsonParser
import com.lanrania.aispace.R
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Turns failed model requests into the user-facing error text, always starting with the error
 * prefix. Its context is the application's, set when the repository is created.
 */
object ModelErrorParser {
    @SuppressLint("StaticFieldLeak")
    internal lateinit var context: Context

    fun parseHttpError(code: Int, message: String?, body: String?): String {
        val detail = extractErrorFromJson(body) ?: body?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("{") }?.take(200)
        val known = when (code) {
            400 -> R.string.error_http_400
            401 -> R.string.error_http_401
            403 -> R.string.error_http_403
            404 -> R.string.error_http_404
            408 -> R.string.error_http_408
            413 -> R.string.error_http_413
            429 -> R.string.error_http_429
            in 500..599 -> R.string.error_http_5xx
            else -> null
        }
        val text = when {
            known != null && detail != null -> context.getString(known) + " (" + detail + ")"
            known != null -> context.getString(known)
            detail != null -> context.getString(R.string.error_http_with_detail, code, detail)
            else -> context.getString(R.string.error_http_no_detail, code, message.orEmpty())
        }
        return normalizeUserError(text)
    }

    /** The message of an `{"error": …}` body (an object with a message, or a string); else null. */
    fun extractErrorFromJson(body: String?): String? {
        if (body.isNullOrBlank()) return null
        val root = runCatching { JsonParser.parseString(body) }.getOrNull()
        if (root == null || !root.isJsonObject) return null
        val error = root.asJsonObject.get("error") ?: return null
        return when {
            error.isJsonPrimitive -> error.asString
            error.isJsonObject -> error.asJsonObject.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                ?: error.toString()
            else -> null
        }?.takeIf { it.isNotBlank() }
    }

    fun normalizeUserError(message: String?): String {
        val prefix = context.getString(R.string.error_prefix, "")
        val text = message?.trim().orEmpty().ifEmpty { context.getString(R.string.error_request_failed_retry) }
        return if (text.startsWith(prefix)) text else context.getString(R.string.error_prefix, text)
    }

    fun parseThrowable(e: Throwable): String = normalizeUserError(
        when (e) {
            is SocketTimeoutException -> context.getString(R.string.error_request_timeout)
            is UnknownHostException -> context.getString(R.string.error_network_unavailable)
            is ConnectException -> context.getString(R.string.error_connection_failed)
            is SSLException -> context.getString(R.string.error_ssl_failed)
            is InterruptedIOException -> context.getString(R.string.error_request_interrupted)
            is IllegalArgumentException -> context.getString(R.string.error_invalid_api_url)
            else -> context.getString(R.string.error_request_failed, e.message ?: e.javaClass.simpleName)
        }
    )
}
