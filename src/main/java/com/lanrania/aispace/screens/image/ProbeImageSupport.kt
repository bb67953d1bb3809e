/*
 * Asks the repository whether an assistant can generate images and stores the answer in shared
 * Compose state. It then limits the chosen image count to the reported maximum and shows a toast
 * describing the result. isProbing is raised before the probe and cleared after the toast.
 */
package com.lanrania.aispace.screens.image

import android.content.Context
import android.widget.Toast
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository

internal suspend fun probeImageSupport(
    repository: Repository,
    assistantId: String,
    context: Context,
    isProbing: androidx.compose.runtime.MutableState<Boolean>,
    support: androidx.compose.runtime.MutableState<com.lanrania.aispace.data.ImageGenerationSupport>,
    generationCount: androidx.compose.runtime.MutableState<Int>
) {
    isProbing.value = true
    support.value = repository.probeImageGenerationSupport(assistantId)
    // A maxImageCount of 0 still allows one image. For example, a count of 5 with a maximum of 4
    // becomes 4.
    generationCount.value = generationCount.value.coerceIn(1, support.value.maxImageCount.coerceAtLeast(1))
    // A blank repository message falls back to a localized text chosen by status.
    val message = support.value.message.ifBlank {
        when (support.value.status) {
            com.lanrania.aispace.data.ImageGenerationCapabilityStatus.Supported -> context.getString(R.string.image_generation_capability_supported)
            com.lanrania.aispace.data.ImageGenerationCapabilityStatus.Unsupported -> context.getString(R.string.image_generation_capability_unsupported)
            com.lanrania.aispace.data.ImageGenerationCapabilityStatus.Unknown -> context.getString(R.string.image_generation_capability_unknown)
        }
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    isProbing.value = false
}
