/*
 * Subclasses Repository unchanged, passing the Android Context through and adding no members of
 * its own.
 */
package com.lanrania.aispace.data

import android.content.Context

class AppFacade(
    context: Context,
) : Repository(context)
