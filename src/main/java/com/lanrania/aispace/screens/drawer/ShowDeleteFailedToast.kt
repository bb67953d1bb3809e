/*
 * Shows a long toast reporting that a deletion failed, passing the caught exception's message as
 * the format argument of the drawer_delete_failed string.
 */
package com.lanrania.aispace.screens.drawer

import android.content.Context
import android.widget.Toast
import com.lanrania.aispace.R

internal class ShowDeleteFailedToast(
    private val context: Context,
    private val e: Exception,
) {
    fun invoke() {
        Toast.makeText(
            context, context.getString(R.string.drawer_delete_failed, e.message), Toast.LENGTH_LONG
        ).show()
    }
}
