/*
 * Shows a short toast confirming a deletion, using the drawer_conversation_deleted string; each
 * invocation creates and shows a new toast.
 */
package com.lanrania.aispace.screens.drawer

import android.content.Context
import android.widget.Toast
import com.lanrania.aispace.R

internal class ShowDeletedToast(private val context: Context) {
    fun invoke() {
        Toast.makeText(
            context, context.getString(R.string.drawer_conversation_deleted), Toast.LENGTH_SHORT
        ).show()
    }
}
