package com.lanrania.aispace.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite store. Lists inside a row (a conversation's messages) are kept as Gson JSON.
 */
internal class AppDatabase(context: Context) : SQLiteOpenHelper(context, "lanrania.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE conversations (id TEXT PRIMARY KEY, assistant_id TEXT NOT NULL, " +
                "title TEXT NOT NULL, assistant_name TEXT NOT NULL, system_prompt TEXT NOT NULL, " +
                "last_message TEXT NOT NULL DEFAULT '', timestamp INTEGER NOT NULL, " +
                "kb_selection TEXT NOT NULL DEFAULT '[]')"
        )
        db.execSQL(
            "CREATE TABLE messages (conversation_id TEXT PRIMARY KEY, assistant_id TEXT NOT NULL, " +
                "json TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
