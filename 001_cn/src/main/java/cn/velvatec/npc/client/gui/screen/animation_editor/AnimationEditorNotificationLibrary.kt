/*
 * Keeps an in-memory view of the notification library files for the animation editor and sends
 * every change through NotificationLibraryStorage. refresh rebuilds items and the entriesById
 * cache from storage, reading each draft before its official copy. Most changing methods write a
 * draft, commit it, call refresh and then reselect the affected id. The search, source and type
 * filters only narrow visibleItems, and each filter drops the selection once it falls out of view.
 * selectedId is the key shared by items, entriesById and the detail and update methods, so it has
 * to name a loaded item.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.notification.asset.NotificationLibraryKind
import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.registry.ActionTypeRegistry
import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.notification.asset.NotificationLibraryAsset
import cn.velvatec.notification.asset.NotificationLibraryEntry
import cn.velvatec.notification.asset.NotificationLibraryLocation
import cn.velvatec.notification.asset.NotificationLibrarySource
import cn.velvatec.storage.notification.NotificationLibraryStorage
import cn.tallenia.spark_core.animation.anim.AnimNotifyCatalog
import cn.tallenia.spark_core.animation.anim.AnimNotifyKind
import cn.tallenia.spark_core.animation.anim.AnimNotifyPayloadJson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID

internal const val CUSTOM_MARKER_TYPE_ID = "dbe:custom_marker"
internal const val FOOTSTEP_MARKER_TYPE_ID = "dbe:footstep"

/**
 * Maps storage kinds to editor types. libraryKind below is its exact inverse, so an item's type
 * turns back into the same kind when editability is checked or a new location is chosen.
 */
internal fun NotificationLibraryKind.editorType(): AnimationEditorNotificationType = when (this) {
    NotificationLibraryKind.WINDOW -> AnimationEditorNotificationType.WINDOW
    NotificationLibraryKind.MARKER -> AnimationEditorNotificationType.MARKER
}

internal fun AnimationEditorNotificationType.libraryKind(): NotificationLibraryKind = when (this) {
    AnimationEditorNotificationType.WINDOW -> NotificationLibraryKind.WINDOW
    AnimationEditorNotificationType.MARKER -> NotificationLibraryKind.MARKER
}

internal class AnimationEditorNotificationLibrary(
    private val storage: NotificationLibraryStorage = NotificationLibraryStorage()
) {
    /**
     * Rebuilt as a whole by refresh. It holds every loaded entry whatever the filters are, in
     * storage listing order.
     */
    var items: List<AnimationEditorNotificationItem> = emptyList()
        private set

    /**
     * Keyed by storage id, the same key as the items' ids and selectedId. refresh fills it
     * together with items, so the selected item's full asset and graph can be read without going
     * back to storage.
     */
    private var entriesById: Map<String, NotificationLibraryEntry> = emptyMap()
    var selectedId: String? = null
        private set

    /**
     * The query is stored trimmed, and the selection is kept only if it is still visible. For
     * example, a selected item is deselected after searching "foot" unless its display name or
     * local id contains "foot", ignoring case.
     */
    var searchQuery: String = ""
        set(value) {
            field = value.trim()
            selectedId = selectedId?.takeIf { selected -> visibleItems.any { it.id == selected } }
        }

    var sourceFilter: AnimationEditorNotificationSourceFilter = AnimationEditorNotificationSourceFilter.ALL
        set(value) {
            field = value
            // Same rule as the search setter: the selection survives only while the filtered list
            // still contains it.
            selectedId = visibleItems.firstOrNull { it.id == selectedId }?.id
        }

    /**
     * Besides narrowing the list, the type filter decides which default type the no-argument
     * create() builds.
     */
    var typeFilter: AnimationEditorNotificationTypeFilter = AnimationEditorNotificationTypeFilter.WINDOW
        set(value) {
            field = value
            selectedId = visibleItems.firstOrNull { it.id == selectedId }?.id
        }

    /**
     * Recomputed on every read. Matching ignores case and checks either the display name or the
     * local id, and a blank query matches everything.
     */
    val visibleItems: List<AnimationEditorNotificationItem>
        get() = items.filter { item ->
            sourceFilter.accepts(item.source) && typeFilter.accepts(item.type) &&
                (searchQuery.isBlank() || item.displayName.contains(searchQuery, true) || item.localId.contains(searchQuery, true))
        }

    /**
     * Loads each listed location on its own, so one unreadable file does not stop the others.
     * Successes still replace items and entriesById, failed ids are counted, and the returned
     * Result then fails with that count. A failure to list the locations leaves the previous state
     * untouched.
     */
    fun refresh(): Result<Unit> = runCatching {
        val failed = mutableListOf<String>()
        val loadedEntries = linkedMapOf<String, NotificationLibraryEntry>()
        items = storage.listLocations().getOrThrow().mapNotNull { location ->
            runCatching {
                // The draft wins over the official copy when both exist. A location with neither
                // is counted as failed.
                val entry = storage.readDraft(location.storageId).getOrThrow()
                    ?: storage.readOfficial(location.storageId).getOrThrow()
                    ?: error("通知文件不存在。")
                // Window notifications whose type is no longer registered are skipped.
                if (entry.asset.kind == NotificationLibraryKind.WINDOW &&
                    ActionWindowTypeRegistry.standard().definitions().none { it.id == entry.asset.typeId }
                ) return@runCatching null
                // Only entries that produce an item are cached, which keeps entriesById and items
                // in step.
                loadedEntries[location.storageId] = entry
                AnimationEditorNotificationItem(
                    location.storageId, location.localId, entry.asset.displayName, location.source,
                    location.kind.editorType(), entry.asset.typeId
                )
            }.getOrElse { failed += location.storageId; null }
        }
        entriesById = loadedEntries
        // Drops a selection whose file vanished or failed to load. This runs before the failure
        // check, so it also happens when the load only partly fails.
        if (selectedId !in items.map { it.id }.toSet()) selectedId = null
        require(failed.isEmpty()) { "有 ${failed.size} 个通知文件无法读取。" }
    }

    /**
     * Uses the custom marker type when the type filter is MARKER, and the default window type for
     * any other filter value.
     */
    fun create(): Result<AnimationEditorNotificationItem> =
        create(if (typeFilter == AnimationEditorNotificationTypeFilter.MARKER) "dbe:custom_marker" else "dbe:default_window")

    /**
     * Checks and classifies typeId, writes a fresh custom asset at the next free location, commits
     * it, reloads, and selects the new item.
     */
    fun create(typeId: String): Result<AnimationEditorNotificationItem> = runCatching {
        val requestedTypeId = typeId.trim()
        // "footstep" in any letter case becomes the namespaced footstep id. Any other id is kept
        // as typed after trimming.
        val normalizedTypeId = if (requestedTypeId.equals("Footstep", true)) {
            "dbe:footstep"
        } else {
            requestedTypeId
        }
        require(normalizedTypeId != "dbe:section") { "Section 只能在 Action 时间轴中创建。" }
        val windowDefinition = ActionWindowTypeRegistry.standard().find(normalizedTypeId)
        val actionEntryType = ActionTypeRegistry.standard().find(normalizedTypeId)
        // The editor catalog is queried with the id as typed. Only when that lookup fails and the
        // id was normalized to footstep is the built-in Footstep descriptor used.
        val descriptor = AnimationEditorNotifyCatalog.descriptor(requestedTypeId)
            ?: AnimNotifyCatalog.descriptor("Footstep")?.takeIf { normalizedTypeId == "dbe:footstep" }
        // The kind is chosen in this order: a registered window type, then an action entry of
        // marker kind, then the descriptor's point kind (marker) or state kind (window). Anything
        // else fails.
        val kind = when {
            windowDefinition != null -> NotificationLibraryKind.WINDOW
            actionEntryType?.kind == ActionEntryKind.MARKER -> NotificationLibraryKind.MARKER
            descriptor?.kind == AnimNotifyKind.POINT -> NotificationLibraryKind.MARKER
            descriptor?.kind == AnimNotifyKind.STATE -> NotificationLibraryKind.WINDOW
            else -> error("不支持的通知类型。")
        }
        val location = nextLocation(kind)
        val id = location.storageId
        // The number counts from the loaded item total; for example, with 4 items the new one is
        // numbered 5.
        val name = "新通知 ${items.size + 1}"
        // A window definition supplies its own duration. Otherwise markers get 1/30 s (about
        // 0.0333 s) and windows get 0.2 s.
        val duration = windowDefinition?.defaultDuration
            ?: if (kind == NotificationLibraryKind.MARKER) 1.0 / 30.0 else 0.2
        // Window types use their registered parameters. Other types get the generic layout below,
        // filled with the descriptor's normalized empty field set.
        val defaultParameters = windowDefinition?.defaultParameters()
            ?: defaultParameters(kind, descriptor?.normalizeFields(emptyMap()).orEmpty())
        val asset = NotificationLibraryAsset(
            displayName = name,
            kind = kind,
            typeId = normalizedTypeId,
            defaultDuration = duration,
            parameters = defaultParameters
        )
        require(storage.createDraft(id, asset).getOrThrow().ok) { "通知创建失败。" }
        require(storage.commit(id).ok) { "通知保存失败。" }
        // The refresh outcome is not checked here. Success depends only on finding the new id in
        // items afterwards, so unrelated unreadable files do not fail creation.
        refresh()
        selectedId = id
        requireNotNull(items.firstOrNull { it.id == id }) { "通知创建后未能重新读取。" }
    }

    /**
     * Builds the parameter object that selectedDetails reads back: payloadClass, triggerWeight,
     * typedFields, customPayload and branching. nodeType is NOTIFY for markers and NOTIFY_STATE
     * otherwise.
     */
    private fun defaultParameters(
        kind: NotificationLibraryKind,
        typedFields: Map<String, Any?>
    ): JsonObject = JsonObject().apply {
        addProperty("nodeType", if (kind == NotificationLibraryKind.MARKER) "NOTIFY" else "NOTIFY_STATE")
        addProperty("payloadClass", "")
        addProperty("triggerWeight", 0.0)
        add("typedFields", AnimNotifyPayloadJson.toJsonObject(typedFields))
        add("customPayload", JsonObject())
        addProperty("branching", false)
    }

    /**
     * Checks against all loaded items, not just visible ones, so a filtered-out id can still be
     * selected. An unknown id leaves the selection unchanged and returns false.
     */
    fun select(id: String): Boolean {
        if (items.none { it.id == id }) return false
        selectedId = id
        return true
    }

    fun selected(): AnimationEditorNotificationItem? = selectedId?.let { id -> items.firstOrNull { it.id == id } }

    /**
     * Reads the cached entry, so it reflects the last refresh rather than what is currently
     * stored.
     */
    fun selectedEntry(): NotificationLibraryEntry? = selectedId?.let { entriesById[it] }

    /**
     * Turns the cached entry into a timeline node preview at track 0 and time 0. Returns null when
     * nothing is selected or the entry is not cached.
     */
    fun selectedDetails(): AnimationEditorNotificationDetails? {
        val item = selected() ?: return null
        val entry = selectedEntry() ?: return null
        val descriptor = AnimationEditorNotifyCatalog.descriptor(entry.asset.typeId)
        val rawFields = entry.asset.parameters.get("typedFields")?.takeIf(JsonElement::isJsonObject)
            ?.let { AnimNotifyPayloadJson.jsonObjectToMap(it.asJsonObject) }.orEmpty()
        return AnimationEditorNotificationDetails(item, AnimationEditorNotifyNode(
            guid = UUID.nameUUIDFromBytes(item.id.toByteArray(Charsets.UTF_8)), name = entry.asset.displayName,
            nodeType = if (entry.asset.kind == NotificationLibraryKind.MARKER) AnimationEditorNodeType.NOTIFY else AnimationEditorNodeType.NOTIFY_STATE,
            trackIndex = 0, startTime = 0f, duration = entry.asset.defaultDuration.toFloat(),
            payloadClass = entry.asset.parameters.get("payloadClass")?.asString.orEmpty(),
            triggerWeight = entry.asset.parameters.get("triggerWeight")?.asFloat ?: 0f,
            typedNotifyType = entry.asset.typeId,
            typedFields = (descriptor?.normalizeFields(rawFields) ?: LinkedHashMap(rawFields)).filterValues { it != null }.mapValues { it.value!! },
            customPayload = entry.asset.parameters.get("customPayload")?.takeIf(JsonElement::isJsonObject)
                ?.let { AnimNotifyPayloadJson.jsonObjectToMap(it.asJsonObject) }.orEmpty().filterValues { it != null }.mapValues { it.value!! },
            branching = entry.asset.parameters.get("branching")?.asBoolean ?: false,
            sourceKey = item.id
        ))
    }

    fun updateSelectedDisplayName(raw: String): Result<Boolean> = runCatching {
        // Blank input returns false without writing. An unchanged name makes the transform return
        // the same asset, which updateSelectedAsset also treats as no change.
        val next = raw.trim().takeIf(String::isNotBlank) ?: return@runCatching false
        updateSelectedAsset { asset -> if (asset.displayName == next) asset else asset.copy(displayName = next) }
    }

    fun updateSelectedDuration(raw: String): Result<Boolean> = runCatching {
        // An optional trailing "s" is accepted; for example, " 1.5s " becomes 1.5. Zero, negative,
        // non-finite or unparsable values return false.
        val next = raw.trim().removeSuffix("s").trim().toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 } ?: return@runCatching false
        updateSelectedAsset { asset -> if (asset.defaultDuration == next) asset else asset.copy(defaultDuration = next) }
    }

    /**
     * Only fields declared by the type's descriptor can be set. The new value is merged into the
     * current normalized fields and normalized again; if the result equals the current map,
     * nothing is written.
     */
    fun updateSelectedTypedField(fieldName: String, rawValue: Any?): Result<Boolean> = runCatching {
        val entry = selectedEntry() ?: return@runCatching false
        val descriptor = AnimationEditorNotifyCatalog.descriptor(entry.asset.typeId) ?: return@runCatching false
        if (descriptor.fields.none { it.name == fieldName }) return@runCatching false
        val current = selectedDetails()?.node?.typedFields ?: return@runCatching false
        val next = descriptor.normalizeFields(current + (fieldName to rawValue))
        if (next == current) return@runCatching false
        updateSelectedAsset { asset ->
            val parameters = asset.parameters.deepCopy()
            parameters.add("typedFields", AnimNotifyPayloadJson.toJsonObject(next))
            asset.copy(parameters = parameters)
        }
    }

    /**
     * Shared write path for the update methods. It applies transform to the cached asset, keeps
     * the cached graph JSON, writes and commits the draft, then reloads. Returns false when
     * nothing is selected or cached, or when the transform changes nothing. A storage or reload
     * failure throws into the caller's runCatching.
     */
    private fun updateSelectedAsset(transform: (NotificationLibraryAsset) -> NotificationLibraryAsset): Boolean {
        val id = selectedId ?: return false
        val entry = entriesById[id] ?: return false
        val next = transform(entry.asset)
        if (next == entry.asset) return false
        require(storage.writeDraft(id, next, entry.graphJson).getOrThrow().ok) { "通知保存失败。" }
        require(storage.commit(id).ok) { "通知保存失败。" }
        refresh().getOrThrow()
        selectedId = id
        return true
    }

    /**
     * Reads straight from storage rather than the cache, so any stored id works even if it is not
     * loaded. Parameters are deep-copied so the transfer does not share the stored JSON object.
     */
    fun snapshot(id: String): Result<AnimationEditorNotificationTransfer> = runCatching {
        val entry = storage.readDraft(id).getOrThrow() ?: storage.readOfficial(id).getOrThrow() ?: error("通知不存在。")
        AnimationEditorNotificationTransfer(
            entry.asset.kind, entry.asset.displayName, entry.asset.typeId,
            entry.asset.defaultDuration, entry.asset.parameters.deepCopy(), entry.graphJson
        )
    }

    /**
     * Stores the transfer as a new custom entry of its kind under a copy-style name, writing the
     * draft and then committing it. A failed refresh does not fail the import by itself; its error
     * is reported only if the new item is missing afterwards.
     */
    fun importEntry(transfer: AnimationEditorNotificationTransfer): Result<AnimationEditorNotificationItem> = runCatching {
        val source = transfer.independentCopy()
        val id = nextLocation(source.kind).storageId
        val asset = NotificationLibraryAsset(
            displayName = nextCopyDisplayName(source.displayName),
            kind = source.kind,
            typeId = source.typeId,
            defaultDuration = source.defaultDuration,
            parameters = source.parameters
        )
        require(storage.writeDraft(id, asset, source.graphJson).getOrThrow().ok) { "通知复制失败。" }
        require(storage.commit(id).ok) { "通知保存失败。" }
        val importFailure = refresh().exceptionOrNull()
        selectedId = id
        requireNotNull(selected()) { importFailure?.message ?: "通知复制后未能重新读取。" }
    }

    /**
     * Keeps the current local id, so only the display name changes.
     */
    fun renameSelected(displayName: String): Result<AnimationEditorNotificationItem> {
        val item = selected() ?: return Result.failure(IllegalStateException("请先选择通知。"))
        return renameSelected(displayName, item.localId)
    }

    /**
     * Renames the selected editable item and can move it to a new local id within the same source
     * and kind.
     */
    fun renameSelected(displayName: String, localId: String): Result<AnimationEditorNotificationItem> = runCatching {
        val id = requireNotNull(selectedId) { "请先选择通知。" }
        val item = requireNotNull(items.firstOrNull { it.id == id }) { "通知不存在。" }
        require(item.editable) { aeText("notification.status.default_read_only") }
        val safeName = displayName.trim()
        require(safeName.isNotBlank()) { "通知名称不能为空。" }
        // Backslashes become forward slashes before the check, so "a\b" is checked as "a/b".
        val safeLocalId = normalizeLocalId(localId)
        require(isValidLocalId(safeLocalId)) { aeText("notification.rename.id_invalid") }
        val location = requireNotNull(NotificationLibraryLocation.parse(id)) { "通知目录分类无效。" }
        // A change only in letter case keeps the old storage id; for example, renaming the id
        // "Foo" to "foo" moves nothing in storage.
        val newId = if (safeLocalId.equals(item.localId, true)) {
            id
        } else {
            location.copy(localId = safeLocalId).storageId
        }
        // Rejects a local id that another file of the same source and kind already uses, ignoring
        // case. The item itself is left out of this check.
        require(storage.listLocations().getOrThrow().none { existing ->
            existing.storageId != id && existing.source == location.source && existing.kind == location.kind &&
                existing.localId.equals(safeLocalId, true)
        }) { aeText("notification.rename.id_conflict", newId) }
        // When nothing changed, the item is returned without touching storage.
        if (safeName == item.displayName && newId == id) {
            item
        } else {
            val entry = storage.readDraft(id).getOrThrow() ?: storage.readOfficial(id).getOrThrow() ?: error("通知不存在。")
            // Same id: the new name is written to the existing draft, which is then committed.
            if (newId == id) {
                require(storage.writeDraft(id, entry.asset.copy(displayName = safeName), entry.graphJson).getOrThrow().ok) { "通知改名失败。" }
                require(storage.commit(id).ok) { "通知保存失败。" }
            } else {
                // New id: the file is moved first, then the new name is written to the draft now
                // stored under newId, which is then committed.
                require(storage.rename(id, newId).ok) { "通知文件改名失败。" }
                try {
                    val renamed = requireNotNull(storage.readDraft(newId).getOrThrow()) { "通知改名草稿不存在。" }
                    require(storage.writeDraft(
                        newId, renamed.asset.copy(displayName = safeName), renamed.graphJson
                    ).getOrThrow().ok) { "通知名称更新失败。" }
                    require(storage.commit(newId).ok) { "通知保存失败。" }
                } catch (failure: Throwable) {
                    // Roll back the pending rename before rethrowing.
                    runCatching { storage.discard(newId) }.exceptionOrNull()?.let(failure::addSuppressed)
                    throw failure
                }
            }
            // As with import, a reload failure is reported only if the renamed item cannot be
            // found afterwards.
            val renameFailure = refresh().exceptionOrNull()
            selectedId = newId
            requireNotNull(selected()) { renameFailure?.message ?: "通知改名后未能重新读取。" }
        }
    }

    /**
     * Duplicates the selected file into the next free custom location of the same kind, gives the
     * copy's draft a copy-style name, commits it, and selects the copy.
     */
    fun copySelected(): Result<AnimationEditorNotificationItem> = runCatching {
        val source = requireNotNull(selected()) { "请先选择通知。" }
        val destination = nextLocation(source.type.libraryKind())
        require(storage.copy(source.id, destination.storageId).ok) { "通知复制失败。" }
        val copied = requireNotNull(storage.readDraft(destination.storageId).getOrThrow()) { "通知副本不存在。" }
        val copiedName = nextCopyDisplayName(source.displayName)
        require(storage.writeDraft(
            destination.storageId, copied.asset.copy(displayName = copiedName), copied.graphJson
        ).getOrThrow().ok) { "通知副本保存失败。" }
        require(storage.commit(destination.storageId).ok) { "通知副本保存失败。" }
        val copyFailure = refresh().exceptionOrNull()
        selectedId = destination.storageId
        requireNotNull(selected()) { copyFailure?.message ?: "通知复制后未能重新读取。" }
    }

    /**
     * Installs the selected custom window as a default window under the same local id. Fails if
     * the selection is not a custom window, or if a default with that id is already loaded
     * (compared ignoring case).
     */
    fun createDefaultFromSelected(): Result<AnimationEditorNotificationItem> = runCatching {
        val source = requireNotNull(selected()) { aeText("notification.status.select_custom_window") }
        require(source.source == NotificationLibrarySource.CUSTOM &&
            source.type == AnimationEditorNotificationType.WINDOW
        ) { aeText("notification.status.select_custom_window") }
        val destination = NotificationLibraryLocation(
            NotificationLibrarySource.DEFAULT,
            NotificationLibraryKind.WINDOW,
            source.localId
        )
        require(items.none { it.id.equals(destination.storageId, true) }) {
            aeText("notification.status.default_id_conflict", source.localId)
        }
        val entry = storage.readDraft(source.id).getOrThrow()
            ?: storage.readOfficial(source.id).getOrThrow()
            ?: error("通知不存在。")
        storage.installDefault(source.localId, entry.asset, entry.graphJson).getOrThrow()
        val defaultFailure = refresh().exceptionOrNull()
        selectedId = destination.storageId
        requireNotNull(selected()) { defaultFailure?.message ?: "默认通知创建后未能重新读取。" }
    }

    /**
     * The elvis return exits deleteSelected with a failure before delete is called when nothing is
     * selected.
     */
    fun deleteSelected(): Result<Unit> =
        delete(selectedId ?: return Result.failure(IllegalStateException("请先选择通知。")))

    /**
     * Only editable items can be deleted. The deletion is committed, the selection is cleared if
     * it pointed at the id, and the list is reloaded.
     */
    fun delete(id: String): Result<Unit> = runCatching {
        val item = requireNotNull(items.firstOrNull { it.id == id }) { "通知不存在。" }
        require(item.editable) { aeText("notification.status.default_read_only") }
        require(storage.delete(id).ok) { "通知删除失败。" }
        require(storage.commit(id).ok) { "通知删除失败。" }
        if (selectedId == id) selectedId = null
        refresh()
        // Removes the id even if refresh failed before replacing items, so the deleted entry
        // leaves the list either way.
        items = items.filterNot { it.id == id }
    }

    /**
     * Returns the first unused custom local id of the given kind, comparing in lowercase. It reads
     * the storage listing, so files that did not load also count; for example, with notification_1
     * and Notification_2 present it returns notification_3.
     */
    private fun nextLocation(kind: NotificationLibraryKind): NotificationLibraryLocation {
        val occupied = storage.listLocations().getOrThrow()
            .filter { it.source == NotificationLibrarySource.CUSTOM && it.kind == kind }
            .map { it.localId.lowercase(Locale.ROOT) }
            .toHashSet()
        var index = 1
        while (true) {
            val candidate = "notification_$index"
            if (candidate.lowercase(Locale.ROOT) !in occupied) {
                return NotificationLibraryLocation(NotificationLibrarySource.CUSTOM, kind, candidate)
            }
            index++
        }
    }

    /**
     * Picks the first copy name that no loaded item uses, comparing in lowercase. It tries the
     * plain copy-name text first, then the indexed text with 2, 3 and so on.
     */
    private fun nextCopyDisplayName(sourceName: String): String {
        val occupied = items.map { it.displayName.lowercase(Locale.ROOT) }.toHashSet()
        var index = 1
        while (true) {
            val candidate = if (index == 1) {
                aeText("notification.copy_name", sourceName)
            } else {
                aeText("notification.copy_name_indexed", sourceName, index)
            }
            if (candidate.lowercase(Locale.ROOT) !in occupied) return candidate
            index++
        }
    }

    private fun normalizeLocalId(value: String): String = value.trim().replace('\\', '/')

    /**
     * A valid id is non-blank, at most MAX_LOCAL_ID_LENGTH characters long, and has no leading or
     * trailing slash. Each slash-separated segment must be non-blank, must not be . or .., must
     * not end in a dot or space, and must contain no control characters or characters from
     * LOCAL_ID_FORBIDDEN. For example, "fx/hit" passes, while "fx//hit" and "fx/../hit" fail.
     */
    private fun isValidLocalId(value: String): Boolean {
        if (value.isBlank() || value.length > MAX_LOCAL_ID_LENGTH || value.startsWith('/') || value.endsWith('/')) return false
        return value.split('/').all { segment ->
            segment.isNotBlank() && segment != "." && segment != ".." &&
                !segment.endsWith('.') && !segment.endsWith(' ') &&
                segment.all { character -> !character.isISOControl() && character !in LOCAL_ID_FORBIDDEN }
        }
    }

    private companion object {
        const val DEFAULT_DURATION_SECONDS = 0.2
        /**
         * The rename screen's text fields use the same 128-character limit.
         */
        const val MAX_LOCAL_ID_LENGTH = 128
        const val LOCAL_ID_FORBIDDEN = "<>:\"|?*"
    }
}
