/*
 * Covers the settings rules: how SettingsRepository.isDark maps a theme mode, how the new-model
 * form in SettingsSubScreen checks its input and saves it, and whether values written through
 * SettingsViewModel are read back by a view model over a fresh AppFacade. The compose rule starts
 * MainActivity, and the form test replaces the activity's content with the sub-screen alone.
 */
package com.lanrania.aispace.screens.settings

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lanrania.aispace.MainActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.data.repository.SettingsRepository
import com.lanrania.aispace.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AppFacade(context)

    @Test
    fun themeModesFollowTheSystemUnlessDarkOrLight() {
        val modes = listOf("dark", "light", "system", "unknown")
        // Only "dark" and "light" override the system. "system" and any unknown mode both return
        // systemDark.
        assertEquals(listOf(true, false, false, false), modes.map { SettingsRepository.isDark(it, systemDark = false) })
        assertEquals(listOf(true, false, true, true), modes.map { SettingsRepository.isDark(it, systemDark = true) })
    }

    @Test
    fun aNewModelIsSavedOnlyWithANameAndKeepsTheProvidersAddress() {
        // Counts calls to the form's close callback, so the test can tell a saved form, which
        // closes, from a rejected one.
        var closed = 0
        // setContent has to run on the activity's main thread.
        compose.runOnUiThread {
            compose.activity.setContent {
                SettingsSubScreen(repository, mutableStateOf(false), SettingsSubRoute.NewModelForm("openai"), { closed++ }, {}, {})
            }
        }
        val add = context.getString(R.string.action_add)
        // With no model code entered, Add neither closes the form nor stores a model.
        compose.onNodeWithText(add).performScrollTo().performClick()
        assertEquals(0 to emptyList<Any>(), closed to repository.getProviderModels("openai"))

        compose.onNode(hasSetTextAction() and hasText(context.getString(R.string.settings_model_code))).performTextInput("gpt-test")
        compose.onNode(hasSetTextAction() and hasText(context.getString(R.string.settings_search_api_key_label))).performTextInput("sk-1")
        compose.onNodeWithText(add).performScrollTo().performClick()
        assertEquals(1, closed)
        assertEquals(listOf("gpt-test"), repository.getProviderModels("openai").map { it.code })
        // The typed key is stored for the provider. The base URL stays at the default for
        // "openai", since the form never changed it.
        assertEquals("sk-1" to "https://api.openai.com/v1", repository.getApiKeyForProvider("openai") to repository.getProviderBaseUrl("openai"))
    }

    @Test
    fun valuesSurviveANewRepository() {
        // Every setter below writes through SettingsRepository into the storage behind the
        // AppFacade.
        val vm = SettingsViewModel(SettingsRepository(repository))
        vm.setThemeMode("dark", true)
        vm.setSearchBlacklist(listOf("spam.example"))
        vm.setSearchResultCount(7)
        vm.setMemoryEnabled(true)
        vm.setKnowledgeRetrievalSettings(KnowledgeSettings(topK = 9))
        vm.setDocumentRenderQuality("high")

        // A second AppFacade over the same context reads from storage. Matching values therefore
        // show they were persisted, not only held in the first view model's state.
        val again = SettingsViewModel(SettingsRepository(AppFacade(context))).uiState.value
        assertEquals(
            listOf("dark", listOf("spam.example"), 7, true, 9, "high"),
            listOf(again.themeMode, again.searchBlacklist, again.webSearchResultSize, again.memoryEnabled, again.knowledgeSettings.topK, again.documentRenderQuality)
        )
        // Only the retrieval page's own value changed; the rest of the knowledge settings stay.
        assertEquals(KnowledgeSettings().chunkSize, again.knowledgeSettings.chunkSize)
    }
}
