package com.lanrania.aispace.data

import stubs.StandInServer

/** Points the current provider at the stand-in server, the way the model settings pages do. */
fun Repository.useStandIn(server: StandInServer, type: String, model: String, key: String = "test-key") {
    val path = if (type == ProviderType.GEMINI) "/v1beta" else "/v1"
    addCustomServiceProvider("stand-in-$type", server.baseUrl + path, type)
    setApiKeyForProvider("stand-in-$type", key)
    setServiceProvider("stand-in-$type")
    setSelectedModelName(model)
}
