/*
 * Lists the screens that can be shown as overlays as a sealed interface, so a when over
 * OverlayRoute must cover every case without an else branch. Object cases carry no data. Data
 * class cases carry the DTO, ID or section the overlay needs and compare by those values.
 */
package com.lanrania.aispace

import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.screens.assistant.AssistantSettingsSection
import com.lanrania.aispace.screens.settings.SettingsSubRoute

internal sealed interface OverlayRoute {
    data object ImageSelector : OverlayRoute
    data object KnowledgeBaseCreate : OverlayRoute
    data class KnowledgeBaseDetail(val knowledgeBase: KnowledgeBaseDto) : OverlayRoute
    data class KnowledgeBaseSettings(val kbId: String) : OverlayRoute
    data class KnowledgeBaseSearch(val kbId: String) : OverlayRoute
    data class AssistantSettingsHome(val assistantId: String) : OverlayRoute
    data class AssistantSettingsDetail(
        val assistantId: String,
        val section: AssistantSettingsSection
    ) : OverlayRoute
    data class AssistantSettingsAdvanced(val assistantId: String) : OverlayRoute
    data class SettingsSub(val route: SettingsSubRoute) : OverlayRoute
}
