package com.lanrania.aispace.screens.settings.sections

// Default item key of a lazy list: no key
internal val nullItemKey: (Any?) -> Nothing? = { null }
