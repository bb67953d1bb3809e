/*
 * Serves the rest of the app as its single store: assistants, providers, models and most settings
 * are kept in one SharedPreferences file, either as plain values or as Gson JSON, and are read
 * fresh on every call rather than cached. Conversations and their message lists live in SQLite
 * through AppDatabase, and each query runs on the IO dispatcher inside a suspend function.
 * Knowledge-base work is handed to KnowledgeStore, which shares the same database. Model calls go
 * through ModelRequestResolver and OnlineModelApiService, which are given this repository as their
 * source of settings. Any change to the assistant list increments a counter flow, so observers
 * know to reload.
 */
package com.lanrania.aispace.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import android.net.Uri
import android.util.Base64
import com.lanrania.aispace.R
import com.lanrania.aispace.data.model.ImageItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The app's data: conversations and messages in SQLite, settings in SharedPreferences, and the
 * built-in assistant catalogue.
 */
open class Repository(val context: Context) {
    /**
     * One Gson instance writes and reads every JSON value here, in preferences and in the messages
     * table, so a value must be read back with the same type it was written as, for example
     * List<Agent> for saved assistants.
     */
    protected val gson = Gson()
    /**
     * Every key in the companion object lives in this one file, so clearAllData can reset all
     * settings with a single clear.
     */
    protected val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val database = AppDatabase(context)
    /**
     * Declared after prefs and database, so both are already set when this repository is passed
     * into the store during construction.
     */
    private val knowledge = KnowledgeStore(this, database)
    private val agentProvider = AgentProvider(context)

    /**
     * Only the increments matter, not the value itself. Each change is one higher than the last,
     * so the StateFlow never skips it as equal to the previous value.
     */
    private val assistantCatalogVersion = MutableStateFlow(0)

    init {
        // Keeps the application context, which outlives any activity context given to this
        // constructor, for the error parser that generateImage uses.
        ModelErrorParser.context = context.applicationContext
    }

    /** Emits a new number whenever an assistant is added, edited or removed. */
    val assistantCatalogVersionFlow: StateFlow<Int> = assistantCatalogVersion

    var debugMode: Boolean
        get() = prefs.getBoolean(KEY_DEBUG_MODE, false)
        set(value) = prefs.edit().putBoolean(KEY_DEBUG_MODE, value).apply()

    /**
     * With nothing stored yet, or after clearAllData, the default assistant counts as current.
     */
    fun getCurrentAssistantId(): String =
        prefs.getString(KEY_CURRENT_ASSISTANT_ID, null) ?: DEFAULT_ASSISTANT_ID

    /**
     * Saved copies are checked first, so an edited built-in assistant wins over its catalogue
     * version. The default assistant is not built here, so it is found only once saved or if the
     * catalogue holds its id.
     */
    fun getAssistantById(assistantId: String): Agent? =
        savedAssistants().firstOrNull { it.id == assistantId } ?: agentProvider.agents.firstOrNull { it.id == assistantId }

    fun setCurrentAssistantId(assistantId: String) = prefs.edit().putString(KEY_CURRENT_ASSISTANT_ID, assistantId).apply()

    /**
     * Every assistant: the default one, the built-in catalogue (as the user changed it) and the
     * user's own.
     */
    fun listAssistants(): List<Agent> {
        val saved = savedAssistants()
        // Built each call from string resources, so its name and prompt follow the device language
        // until the user saves an edited copy.
        val default = Agent(DEFAULT_ASSISTANT_ID, getDefaultAssistantName(), "", getDefaultAssistantPrompt(), "", 0, DEFAULT_ASSISTANT_EMOJI)
        // The order is the default first, then the catalogue order with saved edits swapped in by
        // id, then the user's own in the order saved. Saved entries of any other category whose id
        // is not in the catalogue are not listed.
        return listOf(saved.firstOrNull { it.id == DEFAULT_ASSISTANT_ID } ?: default) +
            agentProvider.agents.map { agent -> saved.firstOrNull { it.id == agent.id } ?: agent } +
            saved.filter { it.category == BuiltInAssistants.CATEGORY_USER }
    }

    fun getAssistantCategoryLabel(categoryId: String): String = agentProvider.getCategoryLabel(categoryId)

    /** Removes one of the user's assistants; if it was current, the default one becomes current. */
    fun deleteAssistant(assistantId: String) {
        // The filter drops any saved entry with this id, so deleting an edited built-in assistant
        // removes only the edit, and listAssistants shows its catalogue version again.
        prefs.edit().putString(KEY_SAVED_ASSISTANTS, gson.toJson(savedAssistants().filterNot { it.id == assistantId })).apply()
        // apply updates the in-memory preferences at once, so this read already sees the list
        // written just above.
        if (getCurrentAssistantId() == assistantId) setCurrentAssistantId(DEFAULT_ASSISTANT_ID)
        // Tells observers of assistantCatalogVersionFlow to rebuild their lists.
        assistantCatalogVersion.value++
    }

    /** The assistant's own model, when it has one. */
    fun getAssistantModelConfig(assistantId: String): AssistantModelConfig? =
        prefs.getString(KEY_ASSISTANT_MODEL_PREFIX + assistantId, null)?.let { gson.fromJson(it, AssistantModelConfig::class.java) }

    /**
     * A null config is stored as null, which SharedPreferences treats as removing the key, so
     * getAssistantModelConfig returns null afterwards.
     */
    fun saveAssistantModelConfig(assistantId: String, config: AssistantModelConfig?) =
        prefs.edit().putString(KEY_ASSISTANT_MODEL_PREFIX + assistantId, config?.let { gson.toJson(it) }).apply()

    /**
     * Stored as a JSON array of ids and read back by getAssistantDefaultKbSelection.
     */
    fun setAssistantDefaultKbSelection(assistantId: String, knowledgeBaseIds: List<String>) =
        prefs.edit().putString(KEY_ASSISTANT_KB_PREFIX + assistantId, gson.toJson(knowledgeBaseIds)).apply()

    /** Assistants the user added, and built-in ones the user changed. */
    protected fun savedAssistants(): List<Agent> =
        prefs.getString(KEY_SAVED_ASSISTANTS, null)?.let { gson.fromJson<List<Agent>>(it, object : TypeToken<List<Agent>>() {}.type) }
            ?: emptyList()

    /** Keeps an assistant as the user set it, in place of its earlier version. */
    fun saveAssistant(agent: Agent) {
        // Removing by id and then appending keeps one entry per id, and moves the edited assistant
        // to the end. For example, saving B over [A, B, C] gives [A, C, B], which is the order
        // user assistants appear in listAssistants.
        prefs.edit().putString(KEY_SAVED_ASSISTANTS, gson.toJson(savedAssistants().filterNot { it.id == agent.id } + agent)).apply()
        assistantCatalogVersion.value++
    }

    /**
     * Unknown ids, and ids getAssistantById cannot find, show the default emoji.
     */
    fun getAssistantEmoji(assistantId: String): String =
        getAssistantById(assistantId)?.emoji ?: DEFAULT_ASSISTANT_EMOJI

    fun getDefaultAssistantName(): String = context.getString(R.string.default_assistant_name)

    fun getDefaultAssistantPrompt(): String = context.getString(R.string.default_assistant_prompt)

    fun getCurrentDefaultConversationTitle(): String = context.getString(R.string.conversation_new)

    /** The assistant's conversations, the most recently active first. */
    suspend fun getConversationsAsync(assistantId: String): List<Conversation> = withContext(Dispatchers.IO) {
        // The rowid tiebreak puts the later insert first when two conversations share the same
        // millisecond timestamp.
        database.readableDatabase.rawQuery(
            "SELECT id, assistant_id, title, assistant_name, system_prompt, last_message, timestamp " +
                "FROM conversations WHERE assistant_id = ? ORDER BY timestamp DESC, rowid DESC",
            arrayOf(assistantId)
        ).use { cursor ->
            buildList {
                // Column indexes follow the SELECT list, so reordering that list means changing
                // every index below.
                while (cursor.moveToNext()) {
                    add(
                        Conversation(
                            id = cursor.getString(0),
                            assistantId = cursor.getString(1),
                            title = cursor.getString(2),
                            assistantName = cursor.getString(3),
                            systemPrompt = cursor.getString(4),
                            lastMessage = cursor.getString(5),
                            timestamp = cursor.getLong(6)
                        )
                    )
                }
            }
        }
    }

    suspend fun createNewConversation(
        assistantId: String,
        title: String,
        assistantName: String,
        systemPrompt: String
    ): Conversation = withContext(Dispatchers.IO) {
        // One timestamp is used for both the returned object and the row, so the caller's copy
        // sorts the same way as the database.
        val conversation = Conversation(
            id = UUID.randomUUID().toString(),
            assistantId = assistantId,
            title = title,
            assistantName = assistantName,
            systemPrompt = systemPrompt,
            lastMessage = "",
            timestamp = System.currentTimeMillis()
        )
        // insertOrThrow raises an exception on a constraint failure instead of returning -1.
        // kb_selection is not written here, so it stays unset until setConversationKbSelection is
        // called.
        database.writableDatabase.insertOrThrow("conversations", null, ContentValues().apply {
            put("id", conversation.id)
            put("assistant_id", assistantId)
            put("title", title)
            put("assistant_name", assistantName)
            put("system_prompt", systemPrompt)
            put("last_message", "")
            put("timestamp", conversation.timestamp)
        })
        conversation
    }

    suspend fun deleteConversation(conversationId: String) = withContext(Dispatchers.IO) {
        val db = database.writableDatabase
        // Both tables are keyed by the conversation id. The message row goes first, then the
        // conversation itself.
        db.delete("messages", "conversation_id = ?", arrayOf(conversationId))
        db.delete("conversations", "id = ?", arrayOf(conversationId))
        Unit
    }

    suspend fun updateConversationTitle(conversationId: String, title: String) = withContext(Dispatchers.IO) {
        // Only the title changes. The timestamp stays the same, so renaming does not move the
        // conversation in getConversationsAsync.
        database.writableDatabase.update(
            "conversations", ContentValues().apply { put("title", title) }, "id = ?", arrayOf(conversationId)
        )
        Unit
    }

    /** Sets the conversation's preview text and moves it to the top of its list. */
    suspend fun updateLastMessage(conversationId: String, text: String) = withContext(Dispatchers.IO) {
        database.writableDatabase.update(
            "conversations",
            ContentValues().apply {
                put("last_message", text)
                // This new timestamp is what sorts the conversation first in
                // getConversationsAsync.
                put("timestamp", System.currentTimeMillis())
            },
            "id = ?",
            arrayOf(conversationId)
        )
        Unit
    }

    suspend fun getMessagesAsync(conversationId: String, assistantId: String): List<Message> = withContext(Dispatchers.IO) {
        // All of a conversation's messages are kept as one JSON array in a single row, and the
        // assistant id must match too, so the same conversation id asked for under another
        // assistant reads as empty.
        database.readableDatabase.rawQuery(
            "SELECT json FROM messages WHERE conversation_id = ? AND assistant_id = ?",
            arrayOf(conversationId, assistantId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first matching row is read.
                gson.fromJson<List<Message>>(cursor.getString(0), object : TypeToken<List<Message>>() {}.type)
            } else {
                emptyList()
            }
        }
    }

    suspend fun saveMessages(conversationId: String, assistantId: String, messages: List<Message>) = withContext(Dispatchers.IO) {
        // The whole list is written again on every save. CONFLICT_REPLACE swaps out a row that
        // clashes on a unique constraint instead of failing the insert.
        database.writableDatabase.insertWithOnConflict(
            "messages",
            null,
            ContentValues().apply {
                put("conversation_id", conversationId)
                put("assistant_id", assistantId)
                put("json", gson.toJson(messages))
            },
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )
        Unit
    }

    var tokenAnimationFixedDurationEnabled: Boolean
        get() = prefs.getBoolean(KEY_TOKEN_ANIMATION_FIXED, false)
        set(value) = prefs.edit().putBoolean(KEY_TOKEN_ANIMATION_FIXED, value).apply()

    /**
     * Defaults to 200 ms. It is used only when tokenAnimationFixedDurationEnabled is true, going
     * by its name.
     */
    var tokenAnimationFixedDurationMs: Int
        get() = prefs.getInt(KEY_TOKEN_ANIMATION_MS, 200)
        set(value) = prefs.edit().putInt(KEY_TOKEN_ANIMATION_MS, value).apply()

    /** Whether translations may reason before answering. */
    var translationReasoningEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRANSLATION_REASONING, false)
        set(value) = prefs.edit().putBoolean(KEY_TRANSLATION_REASONING, value).apply()

    /** The names of the languages the user added for translation, in the order added. */
    fun getCustomTranslationLanguages(): List<String> =
        prefs.getString(KEY_TRANSLATION_LANGUAGES, null)?.let {
            gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
        } ?: emptyList()

    fun addCustomTranslationLanguage(name: String) {
        // Re-adding a name moves it to the end instead of listing it twice. For example, [French,
        // German] plus French gives [German, French].
        val languages = getCustomTranslationLanguages().filterNot { it == name } + name
        prefs.edit().putString(KEY_TRANSLATION_LANGUAGES, gson.toJson(languages)).apply()
    }

    /**
     * The getter decodes a new object on each read, so changing one of its fields persists nothing
     * until the whole value is assigned back.
     */
    var knowledgeSettings: KnowledgeSettings
        get() = prefs.getString(KEY_KNOWLEDGE_SETTINGS, null)?.let { gson.fromJson(it, KnowledgeSettings::class.java) }
            ?: KnowledgeSettings()
        set(value) = prefs.edit().putString(KEY_KNOWLEDGE_SETTINGS, gson.toJson(value)).apply()

    suspend fun createKnowledgeBase(name: String, description: String, embeddingModelRef: String): KnowledgeBaseDto =
        knowledge.createBase(name, description, embeddingModelRef)

    /** The knowledge bases, the most recently changed first. */
    suspend fun listKnowledgeBases(): List<KnowledgeBaseDto> = knowledge.listBases()

    /**
     * This and the knowledge calls around it pass straight through to KnowledgeStore, which owns
     * the indexing, the jobs flow and the search.
     */
    suspend fun updateKnowledgeBase(id: String, name: String, description: String) = knowledge.updateBase(id, name, description)

    suspend fun deleteKnowledgeBase(id: String) = knowledge.deleteBase(id)

    /** A base's items, of one category or all, the most recently changed first. */
    suspend fun listKnowledgeItems(kbId: String, category: KnowledgeCategory?): List<KnowledgeItemDto> = knowledge.listItems(kbId, category)

    suspend fun upsertKnowledgeItem(upsert: KnowledgeItemUpsert): KnowledgeItemDto = knowledge.upsertItem(upsert)

    suspend fun deleteKnowledgeItems(ids: List<String>) = knowledge.deleteItems(ids)

    suspend fun rebuildKnowledgeItemIndex(itemId: String): KnowledgeIndexResult = knowledge.rebuildIndex(itemId)

    suspend fun fetchWebsiteAndIndex(kbId: String, baseUrl: String): KnowledgeIndexResult = knowledge.crawl(kbId, baseUrl)

    /** The passages of the bases closest to the query, best first. */
    suspend fun searchKnowledge(kbIds: List<String>, query: String, topK: Int = knowledgeSettings.topK): List<KnowledgeSearchHit> =
        knowledge.search(kbIds, query, topK)

    /** The indexing runs in progress. */
    val knowledgeIndexJobs: StateFlow<List<KnowledgeIndexJobDto>> get() = knowledge.jobs

    /** Where the app keeps its copy of an imported knowledge file. */
    fun knowledgeFile(itemId: String): File = File(context.filesDir, "knowledge/$itemId").apply { parentFile?.mkdirs() }

    /**
     * The embedding models to choose from, as "provider/model": each provider with a key offers
     * the usual embedding model of its kind.
     */
    fun listEmbeddingModelRefs(): List<String> =
        listProviderIds()
            .filter { getApiKeyForProvider(it).isNotBlank() }
            .mapNotNull { provider ->
                when (getProviderType(provider)) {
                    // Only OpenAI-type and Gemini-type providers offer a model. Providers of any
                    // other type, and any provider with a blank key, drop out.
                    ProviderType.OPENAI -> "$provider/text-embedding-3-small"
                    ProviderType.GEMINI -> "$provider/text-embedding-004"
                    else -> null
                }
            }

    /** The model of an embedding reference, or null when none is set or its provider has no key. */
    fun embeddingModelInfo(ref: String): ModelInfo? {
        // The split is at the first slash: "p/m" gives provider "p" and model "m", "p/a/b" gives
        // model "a/b", and a ref with no slash gives an empty provider, so the result is null.
        val provider = ref.substringBefore('/', "")
        val model = ref.substringAfter('/', "")
        if (provider.isEmpty() || model.isEmpty() || getApiKeyForProvider(provider).isBlank()) return null
        // The model name fills both of the first two ModelInfo values. Address, key and type come
        // from the provider settings at call time.
        return ModelInfo(model, model, provider, getProviderBaseUrl(provider), getApiKeyForProvider(provider), getProviderType(provider))
    }

    /** The knowledge bases an assistant's new conversations start with. */
    fun getAssistantDefaultKbSelection(assistantId: String): List<String> =
        prefs.getString(KEY_ASSISTANT_KB_PREFIX + assistantId, null)?.let {
            gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
        } ?: emptyList()

    suspend fun setConversationKbSelection(conversationId: String, knowledgeBaseIds: List<String>) = withContext(Dispatchers.IO) {
        // Stored as a JSON array of knowledge base ids in the conversation's own row. An id with
        // no row updates nothing.
        database.writableDatabase.update(
            "conversations", ContentValues().apply { put("kb_selection", gson.toJson(knowledgeBaseIds)) },
            "id = ?", arrayOf(conversationId)
        )
        Unit
    }

    suspend fun getConversationKbSelection(conversationId: String): List<String> = withContext(Dispatchers.IO) {
        // A conversation with no row reads as an empty list.
        database.readableDatabase.rawQuery("SELECT kb_selection FROM conversations WHERE id = ?", arrayOf(conversationId)).use { cursor ->
            if (cursor.moveToFirst()) gson.fromJson<List<String>>(cursor.getString(0), object : TypeToken<List<String>>() {}.type) else emptyList()
        }
    }

    var webSearchEnabled: Boolean
        get() = prefs.getBoolean(KEY_WEB_SEARCH_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_WEB_SEARCH_ENABLED, value).apply()

    /** "searxng" for a configured search service, "builtin" for the model's own search. */
    var webSearchProvider: String
        get() = prefs.getString(KEY_WEB_SEARCH_PROVIDER, null) ?: WEB_SEARCH_SEARXNG
        set(value) = prefs.edit().putString(KEY_WEB_SEARCH_PROVIDER, value).apply()

    var webSearchBaseUrl: String
        get() = prefs.getString(KEY_WEB_SEARCH_BASE_URL, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_WEB_SEARCH_BASE_URL, value).apply()

    var webSearchApiKey: String
        get() = prefs.getString(KEY_WEB_SEARCH_API_KEY, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_WEB_SEARCH_API_KEY, value).apply()

    /**
     * Defaults to 5 results when unset.
     */
    var webSearchResultCount: Int
        get() = prefs.getInt(KEY_WEB_SEARCH_RESULT_COUNT, 5)
        set(value) = prefs.edit().putInt(KEY_WEB_SEARCH_RESULT_COUNT, value).apply()

    /**
     * Defaults to 10 seconds when unset.
     */
    var webSearchRequestTimeoutSec: Int
        get() = prefs.getInt(KEY_WEB_SEARCH_TIMEOUT, 10)
        set(value) = prefs.edit().putInt(KEY_WEB_SEARCH_TIMEOUT, value).apply()

    /** The web search the settings ask for; a search service without an address is off. */
    fun resolveWebSearchPlan(): WebSearchPlan = when {
        // The checks run in order: disabled beats everything, and the built-in search needs no
        // address. For example, enabled with provider "searxng" and a blank address gives Off.
        !webSearchEnabled -> WebSearchPlan.Off
        webSearchProvider == WEB_SEARCH_BUILTIN -> WebSearchPlan.BuiltIn
        webSearchBaseUrl.isBlank() -> WebSearchPlan.Off
        else -> WebSearchPlan.Provider(webSearchBaseUrl, webSearchApiKey, webSearchResultCount, webSearchRequestTimeoutSec)
    }

    /** Whether a conversation searches the web; until set, as its assistant does. */
    fun isConversationWebSearchOn(conversationId: String, assistant: Agent?): Boolean =
        prefs.getBoolean(KEY_CONVERSATION_WEB_SEARCH_PREFIX + conversationId, assistant?.enableWebSearch ?: true)

    /**
     * Once set, this per-conversation flag overrides the assistant's default in
     * isConversationWebSearchOn, even if the assistant changes later.
     */
    fun setConversationWebSearch(conversationId: String, on: Boolean) =
        prefs.edit().putBoolean(KEY_CONVERSATION_WEB_SEARCH_PREFIX + conversationId, on).apply()

    var mcpToolsEnabled: Boolean
        get() = prefs.getBoolean(KEY_MCP_TOOLS_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_MCP_TOOLS_ENABLED, value).apply()

    fun getMcpServerUrls(): List<String> = readList(KEY_MCP_SERVERS)

    /**
     * Same move-to-end rule as the translation languages, so each address is listed once.
     */
    fun addMcpServer(url: String) = writeList(KEY_MCP_SERVERS, getMcpServerUrls().filterNot { it == url } + url)

    /**
     * Null until setRuntimeMcpConfig has been called once.
     */
    fun getRuntimeMcpConfig(): RuntimeMcpConfig? =
        prefs.getString(KEY_RUNTIME_MCP, null)?.let { gson.fromJson(it, RuntimeMcpConfig::class.java) }

    fun setRuntimeMcpConfig(config: RuntimeMcpConfig) = prefs.edit().putString(KEY_RUNTIME_MCP, gson.toJson(config)).apply()

    var globalMemoryEnabled: Boolean
        get() = prefs.getBoolean(KEY_GLOBAL_MEMORY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_GLOBAL_MEMORY_ENABLED, value).apply()

    fun getGlobalMemories(): List<GlobalMemory> =
        prefs.getString(KEY_GLOBAL_MEMORIES, null)?.let {
            gson.fromJson<List<GlobalMemory>>(it, object : TypeToken<List<GlobalMemory>>() {}.type)
        } ?: emptyList()

    /**
     * Each memory gets a new random id and the current time, and is appended. deleteGlobalMemory
     * finds it again by that id.
     */
    fun addGlobalMemory(text: String) = saveGlobalMemories(getGlobalMemories() + GlobalMemory(UUID.randomUUID().toString(), text, System.currentTimeMillis()))

    fun deleteGlobalMemory(id: String) = saveGlobalMemories(getGlobalMemories().filterNot { it.id == id })

    fun clearGlobalMemories() = saveGlobalMemories(emptyList())

    protected fun saveGlobalMemories(memories: List<GlobalMemory>) =
        prefs.edit().putString(KEY_GLOBAL_MEMORIES, gson.toJson(memories)).apply()

    /**
     * The effort is null when no value is stored.
     */
    fun getAssistantRequestSettings(): AssistantRequestSettings =
        AssistantRequestSettings(prefs.getString(KEY_REASONING_EFFORT, null))

    /**
     * A shared reader for keys that hold a JSON array of strings, with an empty list when the key
     * is absent.
     */
    private fun readList(key: String): List<String> =
        prefs.getString(key, null)?.let { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) } ?: emptyList()

    private fun writeList(key: String, values: List<String>) = prefs.edit().putString(key, gson.toJson(values)).apply()

    /** The image URLs a reply carries as markdown images, in order. */
    fun extractImageUrlsFromResponse(text: String): List<String> =
        MARKDOWN_IMAGE.findAll(text).map { it.groupValues[1] }.toList()

    /** The reply's image URLs, and its text without them. */
    fun extractAndCleanImageUrls(text: String): Pair<List<String>, String> =
        extractImageUrlsFromResponse(text) to text.replace(MARKDOWN_IMAGE, "").trim()

    /**
     * Keeps a reply's images: data URLs are saved as files, remote ones stay as their URLs. The
     * second value is the text without the images.
     */
    suspend fun processAIImageResponse(text: String): Pair<List<ImageItem>, String> = withContext(Dispatchers.IO) {
        // The URLs are found before the text is cleaned, both using the same MARKDOWN_IMAGE
        // pattern, so the returned list and the removed images match.
        val (urls, cleaned) = extractAndCleanImageUrls(text)
        val items = urls.mapNotNull { url ->
            val id = UUID.randomUUID().toString()
            when {
                // Everything after the first comma is decoded as Base64 and written to the image
                // store. A decode or write failure is caught, and that one image is left out.
                url.startsWith("data:") -> runCatching {
                    val file = imageFile(id)
                    file.writeBytes(Base64.decode(url.substringAfter(","), Base64.DEFAULT))
                    ImageItem(id, Uri.fromFile(file).toString())
                }.getOrNull()
                // The "http" prefix also covers https. Any other scheme is left out, though its
                // markdown is still removed from the text.
                url.startsWith("http") -> ImageItem(id, url)
                else -> null
            }
        }
        items to cleaned
    }

    /** Where the image of this id is kept in the app's storage. */
    fun imageFile(id: String): File = File(context.filesDir, "images/$id.png").apply { parentFile?.mkdirs() }

    /** What was last found out about the current model's image generation. */
    fun getImageGenerationSupport(assistantId: String): ImageGenerationSupport =
        prefs.getString(imageSupportKey(assistantId), null)?.let { gson.fromJson(it, ImageGenerationSupport::class.java) }
            ?: ImageGenerationSupport()

    /**
     * Judges the current model by its provider and name: OpenAI-compatible image models draw
     * (dall-e-3 one image a request); other providers do not; another name stays unknown until a
     * request tells.
     */
    fun probeImageGenerationSupport(assistantId: String): ImageGenerationSupport {
        // The model is resolved for the assistant at the time of the call, so changing the
        // assistant's model or the provider settings can change the verdict.
        val request = ModelRequestResolver.resolve(this, assistantId)
        val model = request.modelInfo
        // A provider whose type is not OpenAI is marked unsupported, with a message for the user.
        // An image service on an OpenAI-type provider allows 1 image a request when the model code
        // contains "dall-e-3", and 4 otherwise.
        val support = when {
            model.type != ProviderType.OPENAI -> ImageGenerationSupport(
                ImageGenerationCapabilityStatus.Unsupported, context.getString(R.string.error_image_generation_not_supported)
            )
            request.isImageGenerationService ->
                ImageGenerationSupport(ImageGenerationCapabilityStatus.Supported, maxImageCount = if ("dall-e-3" in model.apiCode) 1 else 4)
            else -> ImageGenerationSupport(ImageGenerationCapabilityStatus.Unknown)
        }
        // The verdict is stored per provider and model, not per assistant, so
        // getImageGenerationSupport reads it back for any assistant using the same model.
        prefs.edit().putString(imageSupportKey(assistantId), gson.toJson(support)).apply()
        return support
    }

    /**
     * Draws the request's images with the current model and keeps them in the image store; the
     * count is held within what the model allows. A failure comes back as the result's text.
     */
    suspend fun generateImage(assistantId: String, conversationId: String, request: ImageGenerationRequest): ImageGenerationResult {
        val model = ModelRequestResolver.resolve(this, assistantId).modelInfo
        val support = getImageGenerationSupport(assistantId)
        // The upper bound is raised to at least 1 so the range never runs backwards. For example,
        // a request for 6 images with a maximum of 4 asks for 4, and a request for 0 asks for 1.
        val applied = request.copy(imageCount = request.imageCount.coerceIn(1, support.maxImageCount.coerceAtLeast(1)))
        val result = try {
            val ids = withContext(Dispatchers.IO) {
                // Each returned image gets a new id, and its bytes are written to imageFile(id)
                // before the id is kept.
                OnlineModelApiService(this@Repository).generateImages(applied, model).map { bytes ->
                    UUID.randomUUID().toString().also { imageFile(it).writeBytes(bytes) }
                }
            }
            // A success marks the model as supported and clears any earlier message, while keeping
            // the stored maximum count.
            val supported = support.copy(status = ImageGenerationCapabilityStatus.Supported, message = "")
            prefs.edit().putString(imageSupportKey(assistantId), gson.toJson(supported)).apply()
            ImageGenerationResult(ids, applied, context.getString(R.string.image_generation_result_fallback))
        } catch (e: Exception) {
            // An IllegalStateException's own message is shown as it is. Any other exception, or
            // one without a message, is turned into text by ModelErrorParser.
            ImageGenerationResult(emptyList(), applied, (e as? IllegalStateException)?.message ?: ModelErrorParser.parseThrowable(e))
        }
        // Runs after both success and failure, so the conversation keeps the request as it was
        // actually sent, with the count already adjusted.
        updateImageGenerationConversationState(conversationId, gson.toJson(applied))
        return result
    }

    /** Keeps an image conversation's form (the request as JSON); null forgets it. */
    fun updateImageGenerationConversationState(conversationId: String, stateJson: String?) =
        prefs.edit().putString(KEY_IMAGE_STATE_PREFIX + conversationId, stateJson).apply()

    /**
     * Null when no state was ever saved or it was removed by passing null.
     */
    fun getImageGenerationConversationState(conversationId: String): ImageGenerationRequest? =
        prefs.getString(KEY_IMAGE_STATE_PREFIX + conversationId, null)?.let { gson.fromJson(it, ImageGenerationRequest::class.java) }

    private fun imageSupportKey(assistantId: String): String {
        // The key is built from the resolved model. For example, provider "myprovider" with model
        // code "m1" gives "image_support_myprovider/m1".
        val model = ModelRequestResolver.resolve(this, assistantId).modelInfo
        return KEY_IMAGE_SUPPORT_PREFIX + model.provider + "/" + model.apiCode
    }

    /**
     * Falls back to the first built-in provider when none has been chosen.
     */
    fun getServiceProvider(): String = prefs.getString(KEY_SERVICE_PROVIDER, null) ?: builtInProviders.first().id

    fun setServiceProvider(provider: String) = prefs.edit().putString(KEY_SERVICE_PROVIDER, provider).apply()

    fun getSelectedModelName(): String = prefs.getString(KEY_SELECTED_MODEL, null) ?: DEFAULT_MODEL

    fun setSelectedModelName(modelName: String) = prefs.edit().putString(KEY_SELECTED_MODEL, modelName).apply()

    /**
     * An empty string when no key is stored, which is why callers test with isBlank.
     */
    fun getApiKeyForProvider(provider: String): String = prefs.getString(KEY_API_KEY_PREFIX + provider, null).orEmpty()

    fun setApiKeyForProvider(provider: String, apiKey: String) =
        prefs.edit().putString(KEY_API_KEY_PREFIX + provider, apiKey).apply()

    fun getCustomProviders(): List<CustomProvider> =
        prefs.getString(KEY_CUSTOM_PROVIDERS, null)?.let {
            gson.fromJson<List<CustomProvider>>(it, object : TypeToken<List<CustomProvider>>() {}.type)
        } ?: emptyList()

    /** Adds a provider, or replaces the one of the same name (a built-in one's address too). */
    fun addCustomServiceProvider(name: String, baseUrl: String, type: String) {
        // Matching is by name, and the new entry goes to the end. getProviderBaseUrl and
        // getProviderType check this list first, so a name equal to a built-in id overrides that
        // provider's address and type.
        val providers = getCustomProviders().filterNot { it.name == name } + CustomProvider(name, baseUrl, type)
        prefs.edit().putString(KEY_CUSTOM_PROVIDERS, gson.toJson(providers)).apply()
    }

    /**
     * A provider that is neither custom nor built in gets an empty address.
     */
    fun getProviderBaseUrl(provider: String): String =
        getCustomProviders().firstOrNull { it.name == provider }?.baseUrl
            ?: builtInProviders.firstOrNull { it.id == provider }?.baseUrl.orEmpty()

    /**
     * Unknown providers are treated as OpenAI-type.
     */
    fun getProviderType(provider: String): String =
        getCustomProviders().firstOrNull { it.name == provider }?.type
            ?: builtInProviders.firstOrNull { it.id == provider }?.type ?: ProviderType.OPENAI

    /** Every provider: the built-in ones, then those the user added. */
    fun listProviderIds(): List<String> = (builtInProviders.map { it.id } + getCustomProviders().map { it.name }).distinct()

    /** The models the user added to a provider, in the order added. */
    fun getProviderModels(provider: String): List<ProviderModel> =
        prefs.getString(KEY_PROVIDER_MODELS_PREFIX + provider, null)?.let {
            gson.fromJson<List<ProviderModel>>(it, object : TypeToken<List<ProviderModel>>() {}.type)
        } ?: emptyList()

    fun saveProviderModels(provider: String, models: List<ProviderModel>) =
        prefs.edit().putString(KEY_PROVIDER_MODELS_PREFIX + provider, gson.toJson(models)).apply()

    /** Removes a provider the user added, with its models and key; the first built-in one becomes current in its place. */
    fun deleteCustomProvider(name: String) {
        // The list, the model list and the key are all removed in one edit. If the name matched a
        // built-in id, that provider's address falls back to the built-in one.
        prefs.edit().putString(KEY_CUSTOM_PROVIDERS, gson.toJson(getCustomProviders().filterNot { it.name == name }))
            .remove(KEY_PROVIDER_MODELS_PREFIX + name).remove(KEY_API_KEY_PREFIX + name).apply()
        // Reads the value just applied. The fallback keeps getServiceProvider from pointing at a
        // provider that no longer exists.
        if (getServiceProvider() == name) setServiceProvider(builtInProviders.first().id)
    }

    /** The model translations use, as "provider/model"; blank for the current model. */
    var translationModelRef: String
        get() = prefs.getString(KEY_TRANSLATION_MODEL, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_TRANSLATION_MODEL, value).apply()

    /** Deletes the conversations and messages of one assistant, or of all when the id is null. */
    suspend fun deleteConversations(assistantId: String?) = withContext(Dispatchers.IO) {
        // A null where clause with null arguments makes SQLiteDatabase.delete remove every row,
        // which is how the null assistant id clears all.
        val where = assistantId?.let { "assistant_id = ?" }
        val args = assistantId?.let { arrayOf(it) }
        // Messages are deleted before conversations, as in deleteConversation.
        database.writableDatabase.delete("messages", where, args)
        database.writableDatabase.delete("conversations", where, args)
        Unit
    }

    /** Deletes every knowledge base with its items. */
    suspend fun clearKnowledgeBases() = listKnowledgeBases().forEach { deleteKnowledgeBase(it.id) }

    /** Deletes all local data: conversations, knowledge bases, stored files and settings. */
    suspend fun clearAllData() {
        // Conversations and knowledge bases are removed through their own methods first, so the
        // knowledge store does its own cleanup before the files are deleted.
        deleteConversations(null)
        clearKnowledgeBases()
        // This removes everything under filesDir, including the image store and knowledge file
        // copies, so ids kept in messages no longer point to files.
        withContext(Dispatchers.IO) { context.filesDir.listFiles()?.forEach { it.deleteRecursively() } }
        // Settings go last, since the steps above still read them, for example while resolving
        // knowledge bases. Afterwards every getter returns its default again.
        prefs.edit().clear().apply()
        // Saved assistants were part of the cleared settings, so observers must reload the
        // assistant list.
        assistantCatalogVersion.value++
    }

    /**
     * One whole reply from the current model to the given messages, for a conversation's side
     * requests such as its title; failures come back as error text.
     */
    suspend fun getAIResponse(messages: List<Message>, conversationId: String): String {
        // Resolved without an assistant id, so the request uses the current model settings rather
        // than a particular conversation's assistant.
        val request = ModelRequestResolver.resolve(this)
        // Attachments are folded into the message text before the network messages are built. The
        // system prompt is left empty, so side requests such as titles carry no assistant persona.
        val apiMessages = NetworkMessageBuilder.build(
            context,
            AttachmentPromptBuilder.enrichMessages(messages, context),
            systemPrompt = "",
            isImageGenerationService = request.isImageGenerationService
        )
        return OnlineModelApiService(this).getAIResponse(apiMessages, request.modelInfo)
    }

    companion object {
        /**
         * Also the id that getCurrentAssistantId returns when none is stored, and the one that
         * listAssistants always lists first.
         */
        const val DEFAULT_ASSISTANT_ID = "default"
        const val DEFAULT_ASSISTANT_EMOJI = "🤖"
        private const val KEY_CURRENT_ASSISTANT_ID = "current_assistant_id"
        private const val KEY_DEBUG_MODE = "debug_mode"
        private const val KEY_SERVICE_PROVIDER = "service_provider"
        private const val KEY_SELECTED_MODEL = "selected_model"
        /**
         * This prefix and the other prefixes below are joined with a provider, assistant or
         * conversation id, giving one preference key per id.
         */
        private const val KEY_API_KEY_PREFIX = "api_key_"
        private const val KEY_CUSTOM_PROVIDERS = "custom_providers"
        /**
         * The model name returned by getSelectedModelName when the user has not chosen one.
         */
        const val DEFAULT_MODEL = "gpt-4o-mini"
        private const val KEY_TOKEN_ANIMATION_FIXED = "token_animation_fixed_duration_enabled"
        private const val KEY_TOKEN_ANIMATION_MS = "token_animation_fixed_duration_ms"
        private const val KEY_KNOWLEDGE_SETTINGS = "knowledge_settings"
        private const val KEY_IMAGE_STATE_PREFIX = "image_state_"
        const val WEB_SEARCH_SEARXNG = "searxng"
        const val WEB_SEARCH_BUILTIN = "builtin"
        private const val KEY_WEB_SEARCH_ENABLED = "web_search_enabled"
        private const val KEY_WEB_SEARCH_PROVIDER = "web_search_provider"
        private const val KEY_WEB_SEARCH_BASE_URL = "web_search_base_url"
        private const val KEY_WEB_SEARCH_API_KEY = "web_search_api_key"
        private const val KEY_WEB_SEARCH_RESULT_COUNT = "web_search_result_count"
        private const val KEY_WEB_SEARCH_TIMEOUT = "web_search_timeout_sec"
        private const val KEY_CONVERSATION_WEB_SEARCH_PREFIX = "conversation_web_search_"
        private const val KEY_MCP_TOOLS_ENABLED = "mcp_tools_enabled"
        private const val KEY_MCP_SERVERS = "mcp_servers"
        private const val KEY_RUNTIME_MCP = "runtime_mcp"
        private const val KEY_GLOBAL_MEMORY_ENABLED = "global_memory_enabled"
        private const val KEY_GLOBAL_MEMORIES = "global_memories"
        private const val KEY_REASONING_EFFORT = "reasoning_effort"
        private const val KEY_SAVED_ASSISTANTS = "saved_assistants"
        private const val KEY_ASSISTANT_MODEL_PREFIX = "assistant_model_"
        private const val KEY_IMAGE_SUPPORT_PREFIX = "image_support_"
        private const val KEY_TRANSLATION_REASONING = "translation_reasoning"
        private const val KEY_TRANSLATION_LANGUAGES = "translation_custom_languages"
        private const val KEY_ASSISTANT_KB_PREFIX = "assistant_kb_"
        private const val KEY_PROVIDER_MODELS_PREFIX = "provider_models_"
        private const val KEY_TRANSLATION_MODEL = "translation_model"
        private val MARKDOWN_IMAGE = Regex("!\\[[^\\]]*]\\((\\S+?)\\)")
    }
}
