package com.lanrania.aispace.screens.translate

import com.lanrania.aispace.data.ModelInfo
import com.lanrania.aispace.data.ModelRequestResolver
import com.lanrania.aispace.data.Repository

/** The model a translation request goes to: the translation settings' model, else the current one. */
internal fun resolveModelInfo(repository: Repository, assistantId: String): ModelInfo =
    ModelRequestResolver.resolve(repository, assistantId, repository.translationModelRef).modelInfo
