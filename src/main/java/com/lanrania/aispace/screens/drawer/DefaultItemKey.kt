/*
 * A key function that returns null for every item it gets.
 */
package com.lanrania.aispace.screens.drawer

private val DefaultItemKey: (Any?) -> Any? = { null }
