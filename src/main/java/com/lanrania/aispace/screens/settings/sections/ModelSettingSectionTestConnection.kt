package com.lanrania.aispace.screens.settings.sections

import android.content.Context
import android.widget.Toast
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.Repository
import java.util.Date

/**
 * Sends one prompt and toasts the reply; call it on the main thread, because failures from
 * getAIResponse propagate uncaught and show no toast.
 */
internal suspend fun testConnection(context: Context, repository: Repository) {
    // Create a test message
    val testMessage = Message(
        id = "test-message",
        text = context.getString(R.string.settings_test_connection_prompt),
        isUser = true,
        timestamp = Date()
    )
    
    // Ask the AI for a response to the test message
    val response = repository.getAIResponse(listOf(testMessage), "default")
    
    // Show the response in a toast
    Toast.makeText(context, response, Toast.LENGTH_LONG).show()
}
