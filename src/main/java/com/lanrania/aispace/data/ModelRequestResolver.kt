package com.lanrania.aispace.data

import com.lanrania.aispace.R

/** The wire formats a provider speaks. */
object ProviderType {
    const val OPENAI = "openai"
    const val ANTHROPIC = "anthropic"
    const val GEMINI = "gemini"
}

/** A provider the app knows; soruxgpt has no public default address and needs one configured. */
data class BuiltInProvider(val id: String, val nameRes: Int, val baseUrl: String, val type: String)

val builtInProviders = listOf(
    BuiltInProvider("openai", R.string.provider_openai, "https://api.openai.com/v1", ProviderType.OPENAI),
    BuiltInProvider("anthropic", R.string.provider_anthropic, "https://api.anthropic.com/v1", ProviderType.ANTHROPIC),
    BuiltInProvider("siliconflow", R.string.provider_siliconflow, "https://api.siliconflow.cn/v1", ProviderType.OPENAI),
    BuiltInProvider("volcengine", R.string.provider_volcengine, "https://ark.cn-beijing.volces.com/api/v3", ProviderType.OPENAI),
    BuiltInProvider("soruxgpt", R.string.provider_soruxgpt, "", ProviderType.OPENAI)
)

/** A provider the user added, or a built-in one whose address the user changed. */
data class CustomProvider(val name: String, val baseUrl: String, val type: String)

/** A model the user added to a provider: its API code, its name, what it can do, and its sampling. */
data class ProviderModel(
    val code: String,
    val name: String,
    val abilities: List<String> = emptyList(),
    val temperature: Float = 0.7f,
    val topP: Float = 1f
)

/** Everything one request needs to reach its model. */
data class ModelInfo(
    val displayName: String,
    val apiCode: String,
    val provider: String,
    val baseUrl: String,
    val apiKey: String,
    val type: String
)

data class ModelRequest(val modelInfo: ModelInfo, val isImageGenerationService: Boolean)

object ModelRequestResolver {
    private val imageModelPattern =
        Regex("dall-e|gpt-image|flux|stable-diffusion|sdxl|imagen|kolors|seedream|cogview", RegexOption.IGNORE_CASE)

    /**
     * The given "provider/model" when there is one, else the assistant's own cloud model when it
     * has one, else the current provider and model from the settings.
     */
    fun resolve(repository: Repository, assistantId: String? = null, modelRef: String = ""): ModelRequest {
        val own = assistantId?.let { repository.getAssistantModelConfig(it) }?.takeIf { it.useCloudModel && it.selectedModelName.isNotBlank() }
        val provider = modelRef.substringBefore('/').ifEmpty { null } ?: own?.serviceProvider ?: repository.getServiceProvider()
        val model = modelRef.substringAfter('/', "").ifEmpty { null } ?: own?.selectedModelName ?: repository.getSelectedModelName()
        val info = ModelInfo(
            displayName = model,
            apiCode = model,
            provider = provider,
            baseUrl = repository.getProviderBaseUrl(provider),
            apiKey = repository.getApiKeyForProvider(provider),
            type = repository.getProviderType(provider)
        )
        return ModelRequest(info, imageModelPattern.containsMatchIn(model))
    }
}

internal class ModelApiFactory(private val repository: Repository) {
    fun getModelApiServiceFor(assistantId: String): OnlineModelApiService = OnlineModelApiService(repository)
}
