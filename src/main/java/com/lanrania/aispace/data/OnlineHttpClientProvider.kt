/*
 * Caches one OkHttpClient per pairing of streaming and debug logging, so at most four clients are
 * built and then reused. Streaming clients get a read timeout of 0, which OkHttp treats as no
 * timeout, so long streamed responses are not cut off.
 */
package com.lanrania.aispace.data

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal object OnlineHttpClientProvider {
    private val clients = ConcurrentHashMap<String, OkHttpClient>()

    fun get(streaming: Boolean, debugLogging: Boolean): OkHttpClient {
        // For example, streaming with logging gives the key "stream:debug".
        val key = "${if (streaming) "stream" else "default"}:${if (debugLogging) "debug" else "plain"}"
        return clients[key] ?: run {
            val builder = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(if (streaming) 0L else 30L, TimeUnit.SECONDS)

            if (debugLogging) {
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.HEADERS
                    redactHeader("Authorization")
                }
                builder.addInterceptor(loggingInterceptor)
            }

            val created = builder.build()
            // Two threads may each build a client for the same key; putIfAbsent keeps whichever
            // was stored first and returns it, so callers share one instance per key.
            clients.putIfAbsent(key, created) ?: created
        }
    }
}
