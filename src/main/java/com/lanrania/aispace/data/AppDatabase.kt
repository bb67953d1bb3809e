package com.lanrania.aispace.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite store. Lists inside a row (a conversation's messages, a chunk's vector) are
 * kept as Gson JSON.
 */
internal class AppDatabase(context: Context) : SQLiteOpenHelper(context, "lanrania.db", null, 2) {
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
        createKnowledgeTables(db)
    }

    private fun createKnowledgeTables(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE knowledge_bases (id TEXT PRIMARY KEY, name TEXT NOT NULL, description TEXT NOT NULL, " +
                "embedding_model_ref TEXT NOT NULL, updated_at INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE knowledge_items (id TEXT PRIMARY KEY, kb_id TEXT NOT NULL, category TEXT NOT NULL, " +
                "title TEXT NOT NULL, source_uri TEXT NOT NULL, mime_type TEXT NOT NULL, content_text TEXT NOT NULL, " +
                "status TEXT NOT NULL, meta_json TEXT NOT NULL, content_hash TEXT, error TEXT NOT NULL DEFAULT '', " +
                "updated_at INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE knowledge_chunks (item_id TEXT NOT NULL, kb_id TEXT NOT NULL, idx INTEGER NOT NULL, " +
                "text TEXT NOT NULL, vector TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createKnowledgeTables(db)
    }
}
