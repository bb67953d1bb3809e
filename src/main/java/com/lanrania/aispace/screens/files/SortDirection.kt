/*
 * Internal enum naming the two sort orders, ascending and descending.
 */
package com.lanrania.aispace.screens.files

internal enum class SortDirection { Ascending, Descending }
