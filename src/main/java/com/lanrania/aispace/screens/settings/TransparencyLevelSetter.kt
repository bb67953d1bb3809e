/*
 * Lets UI code set the transparency level through a plain function value.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

/** 透光率封装：将 (String) -> Unit 转成 ViewModel 调用 */
internal class TransparencyLevelSetter(
    private val viewModel: SettingsViewModel
) : (String) -> Unit {
    override fun invoke(level: String) {
        // The level string is forwarded unchanged and is not validated here.
        viewModel.setTransparencyLevel(level)
    }
}
