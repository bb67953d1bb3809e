/*
 * Checks how buildTranslationPrompt names the languages and when it adds the no-reasoning suffix,
 * and how TranslationLanguage.resolveTarget settles an auto target. Both are checked against the
 * app's string resources.
 */
package com.lanrania.aispace.screens.translate

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.R
import com.lanrania.aispace.screens.translate.TranslationLanguage.Companion.AutoDetect
import com.lanrania.aispace.screens.translate.TranslationLanguage.Companion.AutoTarget
import com.lanrania.aispace.screens.translate.TranslationLanguage.Companion.Chinese
import com.lanrania.aispace.screens.translate.TranslationLanguage.Companion.English
import com.lanrania.aispace.screens.translate.TranslationLanguage.Companion.French
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun promptNamesBothLanguagesAndAsksForNoReasoningWhenItIsOff() {
        val template = context.getString(R.string.translation_prompt_template, "Detect language", "Klingon")
        // Auto-detect is named "Detect language" and a custom language by its own name. With
        // reasoning enabled, the prompt is the template alone with no suffix.
        assertEquals(template, buildTranslationPrompt(context, AutoDetect, TranslationLanguage.custom("Klingon"), English, reasoningEnabled = true))
        // An auto target left unresolved names the default language; the suffix follows after a space.
        assertEquals(
            context.getString(R.string.translation_prompt_template, "French", "Chinese") + " " + context.getString(R.string.translation_prompt_no_reasoning_suffix).trimStart(),
            buildTranslationPrompt(context, French, AutoTarget, Chinese, reasoningEnabled = false)
        )
    }

    @Test
    fun autoTargetIsTheDefaultLanguageUnlessTheTextIsInIt() {
        // An explicit target is returned as given, whatever the source is.
        assertEquals(French, TranslationLanguage.resolveTarget(Chinese, French, Chinese))
        assertEquals(Chinese, TranslationLanguage.resolveTarget(French, AutoTarget, Chinese))
        // When the text is already in the default language, the other language is chosen instead:
        // Chinese with default Chinese gives English, and English with default English gives
        // Chinese.
        assertEquals(English, TranslationLanguage.resolveTarget(Chinese, AutoTarget, Chinese))
        assertEquals(Chinese, TranslationLanguage.resolveTarget(English, AutoTarget, English))
    }
}
