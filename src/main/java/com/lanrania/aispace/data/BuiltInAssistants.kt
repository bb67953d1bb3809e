package com.lanrania.aispace.data

import android.content.Context
import com.lanrania.aispace.R

/**
 * The built-in assistant catalogue. Names, descriptions and prompts are string resources, so they
 * follow the app's language.
 */
object BuiltInAssistants {
    const val CATEGORY_ALL = "all"
    const val CATEGORY_USER = "user"

    val specs: List<BuiltInAssistantSpec> = listOf(
        BuiltInAssistantSpec("builtin_write_1", R.string.assistant_write_1_name, R.string.assistant_write_1_description, R.string.assistant_write_1_prompt, AssistantCategory.Writing, "✍️"),
        BuiltInAssistantSpec("builtin_write_2", R.string.assistant_write_2_name, R.string.assistant_write_2_description, R.string.assistant_write_2_prompt, AssistantCategory.Writing, "📝"),
        BuiltInAssistantSpec("builtin_write_3", R.string.assistant_write_3_name, R.string.assistant_write_3_description, R.string.assistant_write_3_prompt, AssistantCategory.Writing, "📰"),
        BuiltInAssistantSpec("builtin_dev_1", R.string.assistant_dev_1_name, R.string.assistant_dev_1_description, R.string.assistant_dev_1_prompt, AssistantCategory.Coding, "💻"),
        BuiltInAssistantSpec("builtin_dev_2", R.string.assistant_dev_2_name, R.string.assistant_dev_2_description, R.string.assistant_dev_2_prompt, AssistantCategory.Coding, "🐞"),
        BuiltInAssistantSpec("builtin_dev_3", R.string.assistant_dev_3_name, R.string.assistant_dev_3_description, R.string.assistant_dev_3_prompt, AssistantCategory.Coding, "🗄️"),
        BuiltInAssistantSpec("builtin_eff_1", R.string.assistant_eff_1_name, R.string.assistant_eff_1_description, R.string.assistant_eff_1_prompt, AssistantCategory.Efficiency, "📋"),
        BuiltInAssistantSpec("builtin_eff_2", R.string.assistant_eff_2_name, R.string.assistant_eff_2_description, R.string.assistant_eff_2_prompt, AssistantCategory.Efficiency, "📧"),
        BuiltInAssistantSpec("builtin_eff_3", R.string.assistant_eff_3_name, R.string.assistant_eff_3_description, R.string.assistant_eff_3_prompt, AssistantCategory.Efficiency, "📊"),
        BuiltInAssistantSpec("builtin_eff_4", R.string.assistant_eff_4_name, R.string.assistant_eff_4_description, R.string.assistant_eff_4_prompt, AssistantCategory.Efficiency, "🗓️"),
        BuiltInAssistantSpec("builtin_learn_1", R.string.assistant_learn_1_name, R.string.assistant_learn_1_description, R.string.assistant_learn_1_prompt, AssistantCategory.Learning, "📚"),
        BuiltInAssistantSpec("builtin_learn_2", R.string.assistant_learn_2_name, R.string.assistant_learn_2_description, R.string.assistant_learn_2_prompt, AssistantCategory.Learning, "🔤"),
        BuiltInAssistantSpec("builtin_learn_3", R.string.assistant_learn_3_name, R.string.assistant_learn_3_description, R.string.assistant_learn_3_prompt, AssistantCategory.Learning, "🧮"),
        BuiltInAssistantSpec("builtin_life_1", R.string.assistant_life_1_name, R.string.assistant_life_1_description, R.string.assistant_life_1_prompt, AssistantCategory.Life, "🍳"),
        BuiltInAssistantSpec("builtin_life_2", R.string.assistant_life_2_name, R.string.assistant_life_2_description, R.string.assistant_life_2_prompt, AssistantCategory.Life, "✈️"),
        BuiltInAssistantSpec("builtin_life_3", R.string.assistant_life_3_name, R.string.assistant_life_3_description, R.string.assistant_life_3_prompt, AssistantCategory.Life, "🏃"),
        BuiltInAssistantSpec("builtin_life_4", R.string.assistant_life_4_name, R.string.assistant_life_4_description, R.string.assistant_life_4_prompt, AssistantCategory.Life, "💰"),
        BuiltInAssistantSpec("builtin_fun_1", R.string.assistant_fun_1_name, R.string.assistant_fun_1_description, R.string.assistant_fun_1_prompt, AssistantCategory.Fun, "🎭"),
        BuiltInAssistantSpec("builtin_fun_2", R.string.assistant_fun_2_name, R.string.assistant_fun_2_description, R.string.assistant_fun_2_prompt, AssistantCategory.Fun, "🎲"),
        BuiltInAssistantSpec("builtin_fun_3", R.string.assistant_fun_3_name, R.string.assistant_fun_3_description, R.string.assistant_fun_3_prompt, AssistantCategory.Fun, "🔮")
    )

    fun resolveAgents(context: Context): List<Agent> = specs.map { spec ->
        Agent(
            id = spec.id,
            name = context.getString(spec.nameRes),
            description = context.getString(spec.descriptionRes),
            systemPrompt = context.getString(spec.promptRes),
            category = spec.category.id,
            iconResId = R.drawable.ic_launcher_foreground,
            emoji = spec.emoji
        )
    }

    /** "all" first, then the catalogue's categories, then the user's own assistants. */
    fun categoryIds(): List<String> =
        listOf(CATEGORY_ALL) + AssistantCategory.entries.map { it.id } + CATEGORY_USER

    fun resolveCategoryLabel(context: Context, categoryId: String): String = when (categoryId) {
        CATEGORY_ALL -> context.getString(R.string.assistant_category_all)
        CATEGORY_USER -> context.getString(R.string.assistant_category_user)
        else -> AssistantCategory.entries.firstOrNull { it.id == categoryId }
            ?.let { context.getString(it.labelRes) } ?: categoryId
    }
}
