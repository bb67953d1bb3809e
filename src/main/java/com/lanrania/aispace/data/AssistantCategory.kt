package com.lanrania.aispace.data

import com.lanrania.aispace.R

/**
 * The built-in catalogue's categories, in display order, with their label strings.
 */
enum class AssistantCategory(val id: String, val labelRes: Int) {
    Writing("writing", R.string.assistant_category_writing),
    Coding("coding", R.string.assistant_category_coding),
    Efficiency("efficiency", R.string.assistant_category_efficiency),
    Learning("learning", R.string.assistant_category_learning),
    Life("life", R.string.assistant_category_life),
    Fun("fun", R.string.assistant_category_fun)
}
