/*
 * Defines the hooks a plugin implements around a request; each one suspends and receives the
 * shared CherryRequestContext.
 */
package com.lanrania.aispace.data.pipeline

internal interface CherryPlugin {
    suspend fun onRequestStart(ctx: CherryRequestContext)
    suspend fun transformParams(ctx: CherryRequestContext)
    suspend fun onRequestEnd(ctx: CherryRequestContext)
}
