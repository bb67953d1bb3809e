/*
 * Lets UI code set the font scale through a plain function value.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

/** 字体缩放封装：将 (Float) -> Unit 转成 ViewModel 调用 */
internal class FontScaleSetter(
    private val viewModel: SettingsViewModel
) : (Float) -> Unit {
    override fun invoke(scale: Float) {
        // The scale is forwarded unchanged, with no range check here.
        viewModel.setFontScale(scale)
    }
}
