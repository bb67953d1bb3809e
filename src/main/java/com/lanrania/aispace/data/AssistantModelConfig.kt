/*
 * Immutable data class grouping a cloud-model flag, a provider name and two model-name strings,
 * with value equality and copy.
 */
package com.lanrania.aispace.data

data class AssistantModelConfig(
    val useCloudModel: Boolean,
    val serviceProvider: String,
    val selectedModelName: String,
    val localSelectedModelName: String,
)
