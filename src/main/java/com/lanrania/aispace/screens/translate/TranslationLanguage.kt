package com.lanrania.aispace.screens.translate

import android.content.Context
import androidx.annotation.StringRes
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository
import java.util.Locale

/** The assistant id translation conversations are stored under. */
internal const val TRANSLATION_ASSISTANT_ID = "tool_translation"

/** A language to translate from or to: one of the app's, named by a resource, or one the user added. */
data class TranslationLanguage(val code: String, @StringRes val nameRes: Int = 0, val customName: String = "") {
    fun displayName(context: Context): String = if (nameRes != 0) context.getString(nameRes) else customName

    companion object {
        val AutoDetect = TranslationLanguage("auto", R.string.translation_language_auto_detect)
        val AutoTarget = TranslationLanguage("auto_target", R.string.translation_language_auto_target)
        val Chinese = TranslationLanguage("zh", R.string.translation_language_chinese)
        val English = TranslationLanguage("en", R.string.translation_language_english)
        val French = TranslationLanguage("fr", R.string.translation_language_french)
        val Japanese = TranslationLanguage("ja", R.string.translation_language_japanese)
        val Korean = TranslationLanguage("ko", R.string.translation_language_korean)
        val builtIn = listOf(Chinese, English, French, Japanese, Korean)

        fun custom(name: String) = TranslationLanguage("custom:$name", customName = name)

        /** The device's language when the app names it, else English. */
        fun default(): TranslationLanguage = builtIn.firstOrNull { it.code == Locale.getDefault().language } ?: English

        /**
         * The target a request names: a chosen one as it is; for auto, the default language, or
         * when the text is in that language already, English (Chinese for an English default).
         */
        fun resolveTarget(source: TranslationLanguage, target: TranslationLanguage, default: TranslationLanguage) = when {
            target != AutoTarget -> target
            source != default -> default
            default == English -> Chinese
            else -> English
        }
    }
}

/** The system prompt of a translation; an auto target still unresolved names the default language. */
internal fun buildTranslationPrompt(
    context: Context,
    sourceLang: TranslationLanguage,
    resolvedTarget: TranslationLanguage,
    defaultLanguage: TranslationLanguage,
    reasoningEnabled: Boolean
): String {
    val target = if (resolvedTarget == TranslationLanguage.AutoTarget) defaultLanguage else resolvedTarget
    val prompt = context.getString(R.string.translation_prompt_template, sourceLang.displayName(context), target.displayName(context))
    return if (reasoningEnabled) prompt else prompt + context.getString(R.string.translation_prompt_no_reasoning_suffix)
}

internal suspend fun createTranslationConversation(repository: Repository, assistantId: String, title: String): String =
    repository.createNewConversation(
        assistantId,
        title,
        repository.context.getString(R.string.translation_title),
        repository.context.getString(R.string.translation_system_prompt_fallback)
    ).id

/** The current translation conversation, or a new one titled by the start of the source text. */
internal suspend fun ensureTranslationConversation(
    repository: Repository,
    assistantId: String,
    currentConversationId: String?,
    sourceText: String
): String = currentConversationId ?: createTranslationConversation(
    repository,
    assistantId,
    sourceText.trim().take(20).ifBlank { repository.context.getString(R.string.translation_title_fallback) }
)
