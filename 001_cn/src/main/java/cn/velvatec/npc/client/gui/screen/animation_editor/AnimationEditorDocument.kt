/*
 * Holds one model animation while it is edited. Loading turns each timeline script and sync marker
 * into a mutable notify node, and buildAnimation turns the nodes back into an OAnimation for
 * saveJson. Each edit method calls beginEdit before changing anything; this pushes a snapshot on
 * the undo stack and hands out a fresh revision, and dirty compares that revision with the one
 * recorded at open or markSaved. When an Action is open, its markers and windows share the same
 * node list but are left out of buildAnimation, and withActionNotifies writes them back into the
 * Action. Its weight curves are edited by name through curveConfig and setCurveConfig.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.AnimNotifyCatalog
import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor
import cn.tallenia.spark_core.animation.anim.AnimNotifyKind
import cn.tallenia.spark_core.animation.anim.TypedAnimNotifyData
import cn.tallenia.spark_core.animation.anim.TypedAnimNotifyScriptCodec
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import cn.tallenia.spark_core.animation.anim.origin.OKeyFrame
import cn.tallenia.spark_core.animation.anim.sync.AnimSyncMarker
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.action.asset.ActionBlendInterpolation
import cn.velvatec.action.asset.ActionBoneBlendCurve
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.registry.ActionTypeRegistry
import cn.tallenia.spark_core.animation.anim.AnimNotifyPayloadJson
import com.google.gson.JsonObject
import cn.velvatec.notification.asset.NotificationLibraryKind
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import com.google.gson.GsonBuilder
import com.mojang.serialization.JsonOps
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The animation being edited: its notifies, sync markers and notify tracks as timeline nodes, the
 * bone keyframes, the timeline view and ranges, the selection, the preview settings, the curves of
 * the open Action, and an undo history. The screen draws it and sends [saveJson] to the server.
 */
internal class AnimationEditorDocument(
    val modelIndex: ModelIndex,
    animationName: String?,
) {
    /**
     * Rebuilt by reloadAssets from the model's animation set; open and the navigator look
     * animations up here by name.
     */
    internal var assets: List<AnimationEditorAsset> = emptyList()
        private set
    /**
     * Empty until open succeeds; assetSummary and notifyNameItems compare asset names against it
     * to tell the open animation from the others.
     */
    var currentAnimationName: String = ""
        private set
    /**
     * Keeps the bones, length and loop flag. While editing, the notifies and sync markers live in
     * nodeList instead, and buildAnimation merges the two again. This class only replaces this
     * reference and never changes the object, so snapshots can hold it as it is.
     */
    var currentAnimation: OAnimation = OAnimation(0f)
        private set
    /**
     * Holds one node per decoded typed notify, hand-written script and sync marker, plus the open
     * Action's markers and windows. Edits change node fields in place, which is why snapshots copy
     * the nodes.
     */
    private val nodeList = mutableListOf<AnimationEditorNotifyNode>()
    val nodes: List<AnimationEditorNotifyNode> get() = nodeList
    /**
     * A node's trackIndex is an index into this list; ensureTrack grows it with default names so
     * every used index has an entry.
     */
    private val trackNameList = mutableListOf<String>()
    val trackNames: List<String> get() = trackNameList

    // Selection
    private val selectedNodeIds = LinkedHashSet<UUID>()
    /**
     * selectedNodeIds above may still hold ids of nodes that are gone, because selectedNodes
     * filters nodeList and skips them. selectNode and clearSelection reset this track selection
     * whenever the node selection is replaced.
     */
    var selectedTrackIndex: Int? = null
    var selectedBone: String? = null
    var selectedAssetName: String? = null
    var selectedCurveName: String? = null
    /**
     * Holds the key of an AnimationEditorNotifyNameItem; renameSelectedNotifyName rebuilds it so
     * the selection follows the new name.
     */
    var selectedNotifyNameKey: String? = null
    /**
     * Cleared by openAction, so it never points into a different Action's segments.
     */
    var selectedActionSegmentId: UUID? = null
    /**
     * findMatches matches it case-insensitively as a substring of node names; a blank query
     * matches nothing.
     */
    var findQuery: String = ""

    // Navigator filters
    var skeletonSearchQuery: String = ""
    /**
     * Filters both the animation assets and the reaction table ids; a blank query lists
     * everything.
     */
    var assetSearchQuery: String = ""
    /**
     * Matched against a curve's display name, not its internal name, so bone curves are found by
     * bone name.
     */
    var curveSearchQuery: String = ""

    // Timeline
    var scrubTime: Float = 0f
        set(value) { field = value.coerceIn(0f, timelineLength) }
    /**
     * The view window is set only through setView and resetTimelineRanges, which keep it inside
     * the timeline and at least one frame wide.
     */
    var viewStart: Float = 0f
        private set
    var viewEnd: Float = 1f
        private set
    /**
     * setWorkingRangeStart and setWorkingRangeEnd also move the matching edge of the view window.
     */
    var workingRangeStart: Float = 0f
        private set
    var workingRangeEnd: Float = 1f
        private set
    /**
     * jumpToStart and jumpToEnd move the scrub cursor to these bounds.
     */
    var playbackRangeStart: Float = 0f
        private set
    var playbackRangeEnd: Float = 1f
        private set
    /**
     * When on, snapTime rounds to the nearest 1/30 s frame before any snapping to notifies.
     */
    var snapToFrames: Boolean = true
        private set
    var snapToNotifies: Boolean = false
        private set
    var timeDisplayFormat: AnimationEditorTimeDisplayFormat = AnimationEditorTimeDisplayFormat.SECONDS
        private set
    /**
     * This can hold any value; cyclePlaybackSpeedPreset moves it onto the nearest preset when it
     * is off the list.
     */
    var playbackSpeed: Float = 1f

    // Preview
    private val showFlags = AnimationEditorPreviewShowFlag.entries.filter { it != AnimationEditorPreviewShowFlag.BOUNDS }.toMutableSet()
    /**
     * cyclePreviewLodMode steps through the modes by ordinal and wraps round after the last one.
     */
    var previewLodMode: AnimationEditorPreviewLodMode = AnimationEditorPreviewLodMode.AUTO
        private set
    var previewProjection: AnimationEditorPreviewProjection = AnimationEditorPreviewProjection.PERSPECTIVE
    internal var previewViewMode: AnimationEditorPreviewViewMode = AnimationEditorPreviewViewMode.LIT
    /**
     * setPreviewOrbitBone switches this to ORBIT_BONE.
     */
    internal var previewCameraMode: AnimationEditorPreviewCameraMode = AnimationEditorPreviewCameraMode.ORBIT_BOUNDS
    var previewCharacterMode: AnimationEditorPreviewCharacterMode = AnimationEditorPreviewCharacterMode.PREVIEW
    var previewCameraSpeed: Float = 1f
    var previewFloorOffset: Float = 0f
    var previewTurnTable: Boolean = false
        private set
    /**
     * Set only by setPreviewOrbitBone, always to a bone name spelled as the model spells it.
     */
    var previewOrbitBone: String? = null
        private set

    // Action
    var activeAction: ActionAsset? = null
        private set
    /**
     * activeAction above is only ever replaced by a changed copy, never changed in place.
     * Snapshots store it, so undo and redo also cover Action edits.
     */
    val activeActionId: String? get() = activeAction?.id
    val actionSegments: List<ActionAnimationSegment> get() = activeAction?.segments.orEmpty()
    /**
     * With no Action open, a default root motion config is served.
     */
    val actionRootMotion: ActionRootMotionConfig get() = activeAction?.rootMotion ?: ActionRootMotionConfig()
    val actionTagRules: ActionTagRuleAsset get() = activeAction?.tagRules ?: ActionTagRuleAsset()
    /**
     * Names of weight curves that were created or keyed here. It keeps the root motion and head
     * look curves listed in curveNames even when the Action's curve is null. It is not part of the
     * snapshots; openAction clears it.
     */
    private val editedCurves = LinkedHashSet<String>()
    /**
     * Maps a reaction table id to its display name; reactionTableDisplayName falls back to the id
     * when the name is missing or blank.
     */
    var reactionTables: Map<String, String> = emptyMap()

    // History
    private val undoStack = ArrayDeque<Snapshot>()
    /**
     * undoStack above holds at most HISTORY_LIMIT snapshots, oldest dropped first. This redo stack
     * is emptied by every new edit.
     */
    private val redoStack = ArrayDeque<Snapshot>()
    /**
     * Identifies the current state. restore sets it back to the snapshot's value, so undoing to
     * the state of the last save reads as saved again.
     */
    var revision: Int = 0
        private set
    /**
     * The highest revision handed out so far; it only ever grows, including across open.
     */
    private var lastRevision = 0
    /**
     * Recorded at open and at markSaved.
     */
    private var savedRevision = 0
    val dirty: Boolean get() = revision != savedRevision
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /**
     * Loads the model's assets, then opens the requested animation. With no assets at all, only
     * the ranges are set, over the placeholder OAnimation(0f), whose length timelineLength raises
     * to one frame.
     */
    init {
        reloadAssets()
        // A name the model does not have is treated like no name: the first asset is opened
        // instead.
        val initial = animationName?.takeIf { name -> assets.any { it.animationName == name } }
            ?: assets.firstOrNull()?.animationName
        if (initial != null) open(initial) else resetTimelineRanges()
    }

    /**
     * Kept at least one frame long so range, view and sampling maths never work on a zero length;
     * OAnimation(0f) gives 1/30 s.
     */
    val timelineLength: Float get() = currentAnimation.animationLength.coerceAtLeast(FRAME)

    // ---- Assets ----

    fun reloadAssets() {
        // Source files listed per animation name; an animation without an entry gets an empty
        // list.
        val sources = AnimationClipDictionary.getSourceFilesForModel(modelIndex)
        // Only the asset list is rebuilt. The open animation, its nodes and its history stay as
        // they are.
        assets = OAnimationSet.getOrEmpty(modelIndex).animations.map { (name, animation) ->
            AnimationEditorAsset(modelIndex, name, animation, sources[name].orEmpty())
        }
    }

    val filteredAssets: List<AnimationEditorAsset>
        get() = assets.filter { assetSearchQuery.isBlank() || it.animationName.contains(assetSearchQuery, ignoreCase = true) }

    val filteredReactionTableIds: List<String>
        get() = reactionTables.keys.filter { assetSearchQuery.isBlank() || it.contains(assetSearchQuery, ignoreCase = true) }

    /**
     * An id with no entry, or with a blank name, is shown as the id itself.
     */
    fun reactionTableDisplayName(tableId: String): String = reactionTables[tableId]?.ifBlank { null } ?: tableId

    /**
     * Null when nothing is picked or the picked name is no longer among the assets.
     */
    internal fun selectedAsset(): AnimationEditorAsset? = assets.firstOrNull { it.animationName == selectedAssetName }

    /** Opens the asset picked in the navigator; false when none is picked or it is already open. */
    fun openSelectedAsset(): Boolean {
        val name = selectedAsset()?.animationName ?: return false
        if (name == currentAnimationName) return false
        open(name)
        return true
    }

    /** Loads [name] of the model's animations into the editor, dropping the history and selection. */
    fun open(name: String) {
        // An unknown name returns here and leaves the editor unchanged.
        val animation = assets.firstOrNull { it.animationName == name }?.animation ?: return
        currentAnimationName = name
        selectedAssetName = name
        // loadAnimation clears every node, the open Action's too, so they are added again on the
        // next line.
        loadAnimation(animation)
        activeAction?.let(::addActionNodes)
        // The history of the previous animation is dropped, so undo can never cross into it.
        undoStack.clear()
        redoStack.clear()
        // The freshly opened animation does not count as dirty; revision itself is not reset.
        savedRevision = revision
        // Clears the node, track and managed name selection, but not the picked bone, asset or
        // curve.
        clearSelection()
        resetTimelineRanges()
        scrubTime = 0f
    }

    internal fun assetSummary(asset: AnimationEditorAsset): AnimationEditorAssetSummary {
        // For the open animation the counts come from buildAnimation, so unsaved node edits show.
        // Curves belong to the open Action, so other assets report zero of them.
        val animation = if (asset.animationName == currentAnimationName) buildAnimation() else asset.animation
        // One timeline entry can decode to several typed notifies; entries that decode to none are
        // the hand-written scripts.
        val typed = animation.timeline.flatMap { (key, script) -> TypedAnimNotifyScriptCodec.decodeAll(script, key) }
        // trackCount is the highest track index used plus one, and 1 when there are none; for
        // example, notifies on tracks 0 and 2 with a marker on track 1 give 3.
        return AnimationEditorAssetSummary(
            animationName = asset.animationName,
            modelIndex = asset.modelIndex,
            length = animation.animationLength,
            loop = animation.loop,
            boneCount = animation.bones.size,
            curveCount = if (asset.animationName == currentAnimationName) curveNames().size else 0,
            timelineKeyCount = animation.timeline.size,
            notifyCount = typed.count { it.kind == AnimNotifyKind.POINT },
            notifyStateCount = typed.count { it.kind == AnimNotifyKind.STATE },
            syncMarkerCount = animation.syncMarkers.size,
            managedNotifyNameCount = (typed.map { it.notifyName } + animation.syncMarkers.map { it.markerName }).distinct().size,
            scriptKeyCount = animation.timeline.size - typed.size,
            trackCount = ((typed.map { it.trackIndex } + animation.syncMarkers.map { it.trackIndex }).maxOrNull() ?: 0) + 1,
        )
    }

    // ---- Loading and saving ----

    private fun loadAnimation(animation: OAnimation) {
        // Only the bones, length and loop flag of this object are used from here on; the timeline
        // and markers move into nodes.
        currentAnimation = animation
        nodeList.clear()
        // The key is the timeline key and the script is its text; decodeAll gets both so it can
        // read typed notifies out of the script.
        animation.timeline.forEach { (key, script) ->
            val typed = TypedAnimNotifyScriptCodec.decodeAll(script, key)
            if (typed.isEmpty()) {
                // A hand-written script stays a LegacyScript notify at the time its key names.
                val guid = runCatching { UUID.fromString(key) }.getOrElse { UUID.nameUUIDFromBytes(key.toByteArray()) }
                // The start time is the key read as a number of seconds (key "0.5" gives 0.5), or
                // 0 when the key is not numeric. sourceKey keeps the key so saving writes the
                // script back under it.
                nodeList += AnimationEditorNotifyNode(
                    guid, key, AnimationEditorNodeType.NOTIFY, 0, key.toFloatOrNull() ?: 0f,
                    typedNotifyType = AnimNotifyCatalog.LEGACY_SCRIPT, typedFields = mapOf("script" to script), sourceKey = key,
                )
            }
            // Null field and payload values are dropped, since the node maps hold only non-null
            // values.
            typed.forEach { data ->
                nodeList += AnimationEditorNotifyNode(
                    guid = data.guid,
                    name = data.notifyName,
                    nodeType = if (data.kind == AnimNotifyKind.STATE) AnimationEditorNodeType.NOTIFY_STATE else AnimationEditorNodeType.NOTIFY,
                    trackIndex = data.trackIndex,
                    startTime = data.startTime,
                    duration = data.duration,
                    typedNotifyType = data.type,
                    typedFields = data.fields.filterNonNull(),
                    customPayload = data.customPayload.filterNonNull(),
                    branching = data.branching,
                    sourceKey = key,
                )
            }
        }
        // Sync markers become nodes of their own type with the marker's guid, so they can be
        // selected, moved and renamed like notifies.
        animation.syncMarkers.forEach { marker ->
            nodeList += AnimationEditorNotifyNode(marker.guid, marker.markerName, AnimationEditorNodeType.SYNC_MARKER, marker.trackIndex, marker.time)
        }
        // Track names are not part of the animation that buildAnimation produces, so each load
        // numbers them afresh from "Track 1" up to the highest index used.
        trackNameList.clear()
        val trackCount = (nodeList.maxOfOrNull { it.trackIndex } ?: 0) + 1
        repeat(trackCount) { trackNameList += "Track ${it + 1}" }
    }

    /** The edited animation: its bones as edited, the notifies (not the open Action's) as typed notify scripts, the sync markers. */
    fun buildAnimation(): OAnimation {
        // Insertion order follows start time, so the timeline map is written in time order.
        val timeline = LinkedHashMap<String, String>()
        // Sync markers are written separately below. While an Action is open, nodes of a type the
        // Action registry knows belong to the Action and are left out.
        nodeList.filter { it.nodeType != AnimationEditorNodeType.SYNC_MARKER && !(activeAction != null && isActionNode(it)) }.sortedBy { it.startTime }.forEach { node ->
            val key = node.sourceKey.ifBlank { node.guid.toString() }
            // A hand-written script node stores its text unchanged, so it keeps its exact form
            // across a save.
            timeline[key] = if (node.isLegacyScriptNotify) {
                node.typedFields["script"]?.toString().orEmpty()
            } else {
                // An empty notify type falls back to payloadClass, then to "State" or "Point" by
                // node kind. Point notifies are written with zero duration whatever their node
                // holds.
                TypedAnimNotifyScriptCodec.encode(
                    TypedAnimNotifyData(
                        type = node.typedNotifyType.ifBlank { node.payloadClass.ifBlank { if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) "State" else "Point" } },
                        notifyName = node.name,
                        guid = node.guid,
                        trackIndex = node.trackIndex,
                        startTime = node.startTime,
                        duration = if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) node.duration else 0f,
                        fields = node.typedFields,
                        customPayload = node.customPayload,
                        branching = node.branching,
                    ),
                )
            }
        }
        // AnimSyncMarker's natural ordering decides the order markers are saved in.
        val markers = nodeList.filter { it.nodeType == AnimationEditorNodeType.SYNC_MARKER }
            .map { AnimSyncMarker(it.name, it.startTime, it.trackIndex, it.guid) }
            .sorted()
        // Length, loop and bones come from currentAnimation, so retiming that rebuilt the bones
        // and length is saved along with the nodes.
        return OAnimation(currentAnimation.animationLength, currentAnimation.loop, currentAnimation.bones, markers, timeline)
    }

    /** The animation as the JSON the server's save checks and writes. */
    fun saveJson(): String {
        // getOrThrow makes a codec failure throw here instead of producing partial JSON.
        val json = OAnimation.CODEC.encodeStart(JsonOps.INSTANCE, buildAnimation()).getOrThrow()
        return GsonBuilder().disableHtmlEscaping().create().toJson(json)
    }

    /**
     * Called once the server has accepted the save; dirty turns false until the next edit.
     */
    fun markSaved() {
        savedRevision = revision
    }

    // ---- History ----

    private data class Snapshot(
        val animation: OAnimation,
        val nodes: List<AnimationEditorNotifyNode>,
        val tracks: List<String>,
        val action: ActionAsset?,
        val revision: Int,
    )

    /**
     * Nodes are copied because edits change their fields in place; the OAnimation and ActionAsset
     * are never changed in place, so they are stored by reference. Data class copies are shallow,
     * so edits replace node maps instead of changing them.
     */
    private fun snapshot() = Snapshot(currentAnimation, nodeList.map { it.copy() }, trackNameList.toList(), activeAction, revision)

    /**
     * Nodes are copied again on restore, so later edits cannot reach into a snapshot that redo may
     * still need.
     */
    private fun restore(snapshot: Snapshot) {
        currentAnimation = snapshot.animation
        nodeList.clear()
        nodeList += snapshot.nodes.map { it.copy() }
        trackNameList.clear()
        trackNameList += snapshot.tracks
        activeAction = snapshot.action
        revision = snapshot.revision
        // Selected ids of nodes that do not exist in the restored state are dropped.
        selectedNodeIds.retainAll(nodeList.map { it.guid }.toSet())
        // The restored animation may be shorter than the current one, so ranges and the cursor are
        // brought back inside it.
        clampTimes()
    }

    /** Records the state before an edit, so [undo] can bring it back. */
    fun beginEdit() {
        // Must run before the state changes, because the snapshot is the state to go back to.
        undoStack.addLast(snapshot())
        // Once more than HISTORY_LIMIT edits are stored, the oldest is forgotten.
        if (undoStack.size > HISTORY_LIMIT) undoStack.removeFirst()
        // A new edit ends the redo branch.
        redoStack.clear()
        // Every edit gets a revision never used before, so undoing past a save and editing again
        // does not read as saved.
        revision = ++lastRevision
    }

    fun undo(): Boolean {
        // Returns false with nothing to undo. Otherwise the current state goes on the redo stack
        // first, so redo can bring it back.
        val previous = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(snapshot())
        restore(previous)
        return true
    }

    fun redo(): Boolean {
        // This mirrors undo: the current state goes on the undo stack before the newer one is
        // restored.
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(snapshot())
        restore(next)
        return true
    }

    // ---- Nodes and selection ----

    fun node(guid: UUID): AnimationEditorNotifyNode? = nodeList.firstOrNull { it.guid == guid }

    /**
     * Nodes come back in node list order, not the order they were selected in.
     */
    fun selectedNodes(): List<AnimationEditorNotifyNode> = nodeList.filter { it.guid in selectedNodeIds }

    /**
     * Null when nothing, or more than one node, is selected.
     */
    fun selectedNode(): AnimationEditorNotifyNode? = selectedNodes().singleOrNull()

    /**
     * A descriptor is found only for a single selected node with a typed notify type.
     */
    fun selectedTypedDescriptor(): AnimNotifyDescriptor? =
        selectedNode()?.takeIf { it.isTypedNotify }?.let { AnimationEditorNotifyCatalog.descriptor(it.typedNotifyType) }

    fun selectNode(guid: UUID?, additive: Boolean = false) {
        // A plain select replaces the whole selection, the track and managed name selection
        // included; selectNode(null) just clears.
        if (!additive) clearSelection()
        if (guid == null) return
        // An additive select toggles: a node already selected is dropped, any other is added.
        if (additive && guid in selectedNodeIds) selectedNodeIds -= guid else selectedNodeIds += guid
    }

    fun clearSelection() {
        selectedNodeIds.clear()
        selectedTrackIndex = null
        selectedNotifyNameKey = null
    }

    fun selectAllNodes(): Int {
        selectedNodeIds.clear()
        selectedNodeIds += nodeList.map { it.guid }
        return selectedNodeIds.size
    }

    internal fun addNode(type: AnimationEditorNodeType, time: Float, track: Int, typedType: String = ""): AnimationEditorNotifyNode {
        // Recorded before the track list may grow, so undo removes the new track too.
        beginEdit()
        val descriptor = typedType.takeIf { it.isNotBlank() }?.let { AnimationEditorNotifyCatalog.descriptor(it) }
        // A catalog descriptor overrides the requested type: a STATE descriptor gives a notify
        // state and any other gives a point notify.
        val nodeType = when {
            descriptor?.kind == AnimNotifyKind.STATE -> AnimationEditorNodeType.NOTIFY_STATE
            descriptor != null -> AnimationEditorNodeType.NOTIFY
            else -> type
        }
        // Called before the node exists. A negative track adds nothing here, and the node is put
        // on track 0.
        ensureTrack(track)
        // Snapping skips the selected nodes by default, then the time is clamped to the timeline.
        val start = snapTime(time).coerceIn(0f, timelineLength)
        // The duration of a new notify state runs to the end of the timeline, kept between one
        // frame and 0.5 s. On a 2 s timeline, start 1.8 gives 0.2, start 0.2 gives 0.5, and a
        // start at the end gives one frame.
        val node = AnimationEditorNotifyNode(
            guid = UUID.randomUUID(),
            name = descriptor?.displayName ?: aeText("node.default_name.${nodeType.name.lowercase(Locale.ROOT)}"),
            nodeType = nodeType,
            trackIndex = track.coerceAtLeast(0),
            startTime = start,
            duration = if (nodeType == AnimationEditorNodeType.NOTIFY_STATE) (timelineLength - start).coerceIn(FRAME, 0.5f) else FRAME,
            typedNotifyType = typedType,
            typedFields = descriptor?.defaultFields()?.filterNonNull().orEmpty(),
        )
        nodeList += node
        // The new node becomes the only selected node.
        selectNode(node.guid)
        return node
    }

    /** Places the dragged library notification at [drop] as a node of its kind and selects it. */
    internal fun importNotification(transfer: AnimationEditorNotificationTransfer, drop: NotificationWindowDrop): AnimationEditorNotifyNode {
        beginEdit()
        ensureTrack(drop.trackIndex)
        // A WINDOW notification becomes a notify state with the transfer's default duration; other
        // kinds become a one-frame point notify.
        val window = transfer.kind == NotificationLibraryKind.WINDOW
        val guid = UUID.randomUUID()
        // The node is built like a loaded Action marker or window, from the transfer's type id and
        // parameters, with its own guid as the graph reference.
        val node = actionNode(
            guid, transfer.displayName, if (window) AnimationEditorNodeType.NOTIFY_STATE else AnimationEditorNodeType.NOTIFY, drop.trackIndex, drop.time,
            if (window) transfer.defaultDuration.toFloat() else FRAME, transfer.typeId, transfer.parameters, guid.toString(),
        )
        nodeList += node
        selectNode(guid)
        return node
    }

    /** Removes the selected nodes; returns how many went. */
    fun deleteSelectedNodes(): Int {
        val selected = selectedNodes()
        // With nothing selected, no edit is recorded and 0 is returned.
        if (selected.isEmpty()) return 0
        beginEdit()
        nodeList.removeAll { it.guid in selectedNodeIds }
        selectedNodeIds.clear()
        return selected.size
    }

    /** Puts each selected node's start on the nearest frame. */
    fun snapSelectedNodesToFrames(): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        beginEdit()
        // Each start is rounded to the nearest frame, for example 0.04 s (1.2 frames) to 1/30 s.
        selected.forEach { it.startTime = frameTime(it.startTime) }
        return selected.size
    }

    fun alignSelectedNodesTo(time: Float): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        beginEdit()
        // Every selected node gets the same start, clamped into the timeline.
        selected.forEach { it.startTime = time.coerceIn(0f, timelineLength) }
        return selected.size
    }

    /** Spreads the selected nodes evenly between the earliest and the latest start; needs three or more. */
    fun distributeSelectedNodesEvenly(): Boolean {
        val selected = selectedNodes().sortedBy { it.startTime }
        // Two nodes already sit at the ends, so at least three are needed for anything to move.
        if (selected.size < 3) return false
        beginEdit()
        val first = selected.first().startTime
        // For example, starts 0, 0.1 and 1.0 give a step of 0.5, and the nodes end up at 0, 0.5
        // and 1.0; the sort keeps their order in time.
        val step = (selected.last().startTime - first) / (selected.size - 1)
        selected.forEachIndexed { index, node -> node.startTime = first + step * index }
        return true
    }

    internal fun replaceSelectedType(type: AnimationEditorNodeType): Int {
        // Nodes already of the target type are skipped and not counted.
        val selected = selectedNodes().filter { it.nodeType != type }
        if (selected.isEmpty()) return 0
        beginEdit()
        selected.forEach {
            it.nodeType = type
            // The typed notify type is cleared, so the node is no longer a typed notify of its old
            // kind.
            it.typedNotifyType = ""
            // Nodes changed to a notify state keep their old duration; other kinds shrink to one
            // frame.
            if (type != AnimationEditorNodeType.NOTIFY_STATE) it.duration = FRAME
        }
        return selected.size
    }

    fun duplicateSelectedNodes(): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        beginEdit()
        // Each copy gets a fresh guid and an empty sourceKey, so it saves under its own key. The
        // second map sets the graph reference from the copy's new guid, since that is not known
        // until the first map has run.
        val copies = selected.map { it.copy(guid = UUID.randomUUID(), notifyGraphRef = "", sourceKey = "") }
            .map { it.copy(notifyGraphRef = it.guid.toString()) }
        nodeList += copies
        selectedNodeIds.clear()
        // The copies replace the selection and sit at the same times and tracks as the originals.
        selectedNodeIds += copies.map { it.guid }
        return copies.size
    }

    /** Changes the node [guid] by [change] as one undoable edit; false when there is no such node. */
    fun editNode(guid: UUID, change: (AnimationEditorNotifyNode) -> Unit): Boolean {
        val node = node(guid) ?: return false
        // The snapshot is taken before change runs, so undo reverses whatever change does.
        beginEdit()
        change(node)
        // Whatever change did, the start is clamped into the timeline, the duration kept at least
        // one frame and the track at 0 or above, and a track entry is created for it.
        node.startTime = node.startTime.coerceIn(0f, timelineLength)
        node.duration = node.duration.coerceAtLeast(FRAME)
        node.trackIndex = node.trackIndex.coerceAtLeast(0)
        ensureTrack(node.trackIndex)
        return true
    }

    fun renameNode(guid: UUID, name: String): Boolean {
        val node = node(guid) ?: return false
        val trimmed = name.trim()
        // A blank name, or one equal to the current name after trimming, is rejected without
        // recording an edit.
        if (trimmed.isEmpty() || trimmed == node.name) return false
        beginEdit()
        node.name = trimmed
        return true
    }

    fun updateSelectedTypedField(field: String, value: Any?): Boolean {
        val node = selectedNode() ?: return false
        beginEdit()
        // A new map replaces the old one rather than changing it, so the map held by snapshot
        // copies stays as it was. A null value removes the field.
        node.typedFields = LinkedHashMap(node.typedFields).apply { if (value == null) remove(field) else put(field, value) }
        return true
    }

    fun updateSelectedCustomPayload(transform: (Map<String, Any>) -> Map<String, Any>): Boolean {
        val node = selectedNode() ?: return false
        // A transform that returns an equal map records no edit.
        val updated = transform(node.customPayload)
        if (updated == node.customPayload) return false
        beginEdit()
        node.customPayload = updated
        return true
    }

    fun pasteNodesDisabledReason(nodes: List<AnimationEditorNotifyNode>, time: Float, track: Int, mode: AnimationEditorPasteMode): String? {
        // Returns a translated reason when the paste cannot happen, or null when it can.
        if (nodes.isEmpty()) return aeText("status.clipboard_empty")
        if (track < 0) return aeText("status.paste_no_track")
        val starts = pastedStarts(nodes, time, mode)
        // For example, pasting relative to the cursor at 1.9 s nodes that start at 0.2 and 0.4
        // gives 1.9 and 2.1, which leaves a 2 s timeline and is refused.
        if (starts.any { it < 0f || it > timelineLength + EPSILON }) return aeText("status.paste_out_of_range")
        return null
    }

    /**
     * Pastes copies of [nodes]: relative to the cursor the earliest lands at [time] and the rest keep
     * their offsets, absolute puts all at [time], original keeps their own times. The first node's
     * track moves to [track] and the others keep their distance from it. Returns the count pasted.
     */
    fun pasteNodesAt(nodes: List<AnimationEditorNotifyNode>, time: Float, track: Int, mode: AnimationEditorPasteMode): Int {
        if (pasteNodesDisabledReason(nodes, time, track, mode) != null) return 0
        beginEdit()
        val starts = pastedStarts(nodes, time, mode)
        // The shift is measured from the lowest track of the pasted nodes: nodes on tracks 2 and 3
        // pasted at track 0 land on 0 and 1.
        val trackShift = track - nodes.minOf { it.trackIndex }
        val pasted = nodes.mapIndexed { index, source ->
            val guid = UUID.randomUUID()
            // Each copy gets a fresh guid, a graph reference set to that guid and an empty
            // sourceKey, like a duplicate.
            source.copy(guid = guid, startTime = starts[index], trackIndex = (source.trackIndex + trackShift).coerceAtLeast(0), notifyGraphRef = guid.toString(), sourceKey = "")
        }
        // Tracks are created before the nodes are added, so every pasted track index has a name.
        pasted.forEach { ensureTrack(it.trackIndex) }
        nodeList += pasted
        selectedNodeIds.clear()
        selectedNodeIds += pasted.map { it.guid }
        return pasted.size
    }

    private fun pastedStarts(nodes: List<AnimationEditorNotifyNode>, time: Float, mode: AnimationEditorPasteMode): List<Float> {
        // starts is index-aligned with nodes, which pasteNodesAt depends on when it reads
        // starts[index].
        val earliest = nodes.minOf { it.startTime }
        return nodes.map {
            when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR -> time + (it.startTime - earliest)
                AnimationEditorPasteMode.ABSOLUTE_TIME -> time
                AnimationEditorPasteMode.ORIGINAL_TIME -> it.startTime
            }
        }
    }

    // ---- Notify tracks ----

    fun selectedTrackName(): String? = selectedTrackIndex?.let { trackNameList.getOrNull(it) }

    private fun ensureTrack(index: Int) {
        // Appends default names until index exists: with two tracks, index 4 adds "Track 3",
        // "Track 4" and "Track 5". A negative index adds nothing.
        while (trackNameList.size <= index) trackNameList += "Track ${trackNameList.size + 1}"
    }

    fun renameTrack(index: Int, name: String): Boolean {
        // The name is stored trimmed; an out-of-range index, a blank name or an unchanged name
        // records no edit.
        if (index !in trackNameList.indices || name.isBlank() || trackNameList[index] == name.trim()) return false
        beginEdit()
        trackNameList[index] = name.trim()
        return true
    }

    fun insertNotifyTrackBefore(index: Int) {
        beginEdit()
        // An index past the end appends the track after the last one.
        val at = index.coerceIn(0, trackNameList.size)
        // The default name is numbered from the count before inserting, so inserting at the front
        // of "Track 1" and "Track 2" puts "Track 3" first.
        trackNameList.add(at, "Track ${trackNameList.size + 1}")
        // Nodes on or below the new track move down one, so each keeps its track.
        nodeList.filter { it.trackIndex >= at }.forEach { it.trackIndex++ }
        selectedTrackIndex = at
    }

    /** Deletes an empty track that is not the last one left; the tracks below move up. */
    fun deleteNotifyTrack(index: Int): Boolean {
        // Tracks that still hold nodes, and the last remaining track, are never deleted.
        if (index !in trackNameList.indices || trackNameList.size <= 1 || nodeList.any { it.trackIndex == index }) return false
        beginEdit()
        trackNameList.removeAt(index)
        // Nodes below the deleted track move up one, so they stay on the same named track.
        nodeList.filter { it.trackIndex > index }.forEach { it.trackIndex-- }
        if (selectedTrackIndex == index) selectedTrackIndex = null
        return true
    }

    // ---- Managed notify names ----

    /** The notify and marker names with their reference counts: this animation's first, then those only other assets use. */
    fun notifyNameItems(): List<AnimationEditorNotifyNameItem> {
        // Names are counted per node kind, so a notify and a sync marker with the same name are
        // separate items.
        val current = nodeList.groupBy { it.nodeType to it.name }
            .map { (key, refs) -> AnimationEditorNotifyNameItem(key.first, key.second, refs.size) }
        val known = current.map { it.key }.toSet()
        // Names that appear only in other assets are listed with a count of zero and the
        // OTHER_ASSET source; names the open animation also uses are skipped.
        val others = assets.filter { it.animationName != currentAnimationName }.flatMap { asset ->
            asset.animation.timeline.flatMap { (key, script) -> TypedAnimNotifyScriptCodec.decodeAll(script, key) }
                .map { (if (it.kind == AnimNotifyKind.STATE) AnimationEditorNodeType.NOTIFY_STATE else AnimationEditorNodeType.NOTIFY) to it.notifyName } +
                asset.animation.syncMarkers.map { AnimationEditorNodeType.SYNC_MARKER to it.markerName }
        }.distinct()
            .map { AnimationEditorNotifyNameItem(it.first, it.second, 0, AnimationEditorNotifyNameSource.OTHER_ASSET) }
            .filter { it.key !in known }
        // Each group is sorted case-insensitively on its own, so this animation's names always
        // come first.
        return current.sortedBy { it.name.lowercase() } + others.sortedBy { it.name.lowercase() }
    }

    /**
     * The item list is rebuilt from all assets on each call.
     */
    fun selectedNotifyNameItem(): AnimationEditorNotifyNameItem? =
        selectedNotifyNameKey?.let { key -> notifyNameItems().firstOrNull { it.key == key } }

    fun selectedNotifyReferences(): List<AnimationEditorNotifyNode> {
        val item = selectedNotifyNameItem() ?: return emptyList()
        return nodeList.filter { it.nodeType == item.nodeType && it.name == item.name }
    }

    /** Deletes every node that uses the selected managed name. */
    fun deleteSelectedNotifyName(): Boolean {
        // Only an item that reports itself editable can be deleted; without one, no edit is
        // recorded.
        val item = selectedNotifyNameItem()?.takeIf { it.isEditable } ?: return false
        beginEdit()
        // Selected ids of the removed nodes stay in the set; selectedNodes skips them.
        nodeList.removeAll { it.nodeType == item.nodeType && it.name == item.name }
        selectedNotifyNameKey = null
        return true
    }

    /** Renames every node that uses the selected managed name. */
    fun renameSelectedNotifyName(name: String): Int {
        val refs = selectedNotifyReferences()
        val item = selectedNotifyNameItem()
        val trimmed = name.trim()
        // Nothing changes when no node uses the name or the new name is blank or the same.
        if (refs.isEmpty() || item == null || trimmed.isEmpty() || trimmed == item.name) return 0
        beginEdit()
        refs.forEach { it.name = trimmed }
        // The key is rebuilt from the new name, so the managed name selection stays on the renamed
        // item.
        selectedNotifyNameKey = AnimationEditorNotifyNameItem(item.nodeType, trimmed, refs.size).key
        return refs.size
    }

    /** Fills the find field with the selected name, from the managed name or the selected node. */
    fun prepareFindReplaceFromSelection(): Boolean {
        // The managed name selection takes priority over the selected node; with neither, the
        // query is left as it was.
        val name = selectedNotifyNameItem()?.name ?: selectedNode()?.name ?: return false
        findQuery = name
        return true
    }

    fun findMatches(): List<AnimationEditorNotifyNode> =
        if (findQuery.isBlank()) emptyList() else nodeList.filter { it.name.contains(findQuery, ignoreCase = true) }

    // ---- Skeleton ----

    private val model: OModel get() = OModel.getOrEmpty(modelIndex)

    /** The model's bones in model order, or the animated bones when the model is not loaded. */
    val bones: List<String>
        get() = model.bones.keys.toList().ifEmpty { currentAnimation.bones.keys.toList() }

    /**
     * A blank query lists every bone, in the order the bones list gives them.
     */
    val filteredBones: List<String>
        get() = bones.filter { skeletonSearchQuery.isBlank() || it.contains(skeletonSearchQuery, ignoreCase = true) }

    /** Child bone to parent bone; roots have no entry. */
    fun boneParents(): Map<String, String> =
        model.bones.values.mapNotNull { bone -> bone.parentName?.let { bone.name to it } }.toMap()

    /**
     * Null for a root bone and for a name the model does not have.
     */
    fun boneParentName(bone: String): String? = model.bones[bone]?.parentName

    fun boneDepth(bone: String): Int {
        // The whole parent map is rebuilt on each call. Parent links are followed up to a root:
        // root, then spine, then arm gives depth 2 for arm.
        val parents = boneParents()
        var depth = 0
        var current = parents[bone]
        val seen = HashSet<String>()
        // The seen set ends the walk when the parent links loop back on themselves.
        while (current != null && seen.add(current)) {
            depth++
            current = parents[current]
        }
        return depth
    }

    // ---- Timeline ----

    fun frameTime(time: Float): Float = (time / FRAME).roundToInt() * FRAME

    /** [time] snapped to frames and, when on, to the nearest other notify within two frames. */
    fun snapTime(time: Float, ignore: Set<UUID> = selectedNodeIds): Float {
        // Frame snapping comes first, then snapping to notifies, when on, overrides it.
        var result = if (snapToFrames) frameTime(time) else time
        if (snapToNotifies) {
            // The nearest start or end of any node not in ignore wins if it lies within two frames
            // of the raw time. For example, 0.52 s frame-snaps to 0.533 s, but a neighbour ending
            // at 0.55 s replaces that with 0.55.
            nodeList.filter { it.guid !in ignore }
                .flatMap { listOf(it.startTime, it.endTime) }
                .minByOrNull { abs(it - time) }
                ?.takeIf { abs(it - time) <= FRAME * 2 }
                ?.let { result = it }
        }
        return result
    }

    fun timelineTimeLabel(time: Float = scrubTime): String {
        // The frame number is the time rounded to whole 1/30 s frames: 0.5 s is frame 15.
        val frame = (time / FRAME).roundToInt()
        return when (timeDisplayFormat) {
            // Locale.ROOT keeps a dot as the decimal mark; 0.5 s reads "0.500s", "#15" or "0.500s
            // (#15)".
            AnimationEditorTimeDisplayFormat.SECONDS -> String.format(Locale.ROOT, "%.3fs", time)
            AnimationEditorTimeDisplayFormat.FRAMES -> "#$frame"
            AnimationEditorTimeDisplayFormat.SECONDS_AND_FRAMES -> String.format(Locale.ROOT, "%.3fs (#%d)", time, frame)
        }
    }

    fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat) {
        timeDisplayFormat = format
    }

    fun toggleSnapToFrames() {
        snapToFrames = !snapToFrames
    }

    fun toggleSnapToNotifies() {
        snapToNotifies = !snapToNotifies
    }

    fun stepFrames(frames: Int) {
        // The cursor is first rounded onto a frame, then moved; the scrubTime setter clamps the
        // result, so stepping back past zero stops at 0.
        scrubTime = frameTime(scrubTime) + frames * FRAME
    }

    fun jumpToStart() {
        // Goes to the playback range, not the timeline start.
        scrubTime = playbackRangeStart
    }

    fun jumpToEnd() {
        scrubTime = playbackRangeEnd
    }

    /** Moves the view window to [start]..[end], kept inside the timeline and at least a frame wide. */
    fun setView(start: Float, end: Float) {
        val length = timelineLength
        // The span is clamped between one frame and the timeline length, then the start is clamped
        // so the whole window fits. On a 2 s timeline, setView(1.5, 3) gives a span of 1.5 and a
        // view of 0.5 to 2.0.
        val span = (end - start).coerceIn(FRAME, length)
        viewStart = start.coerceIn(0f, length - span)
        viewEnd = viewStart + span
    }

    fun setWorkingRangeStart(time: Float): Boolean {
        // A start below 0, or not before the working range end, is refused. Otherwise the view's
        // start follows it and the view's end stays.
        if (time < 0f || time >= workingRangeEnd) return false
        workingRangeStart = time
        setView(time, viewEnd)
        return true
    }

    fun setWorkingRangeEnd(time: Float): Boolean {
        // An end past the timeline, or not after the working range start, is refused; the view's
        // end follows it.
        if (time > timelineLength || time <= workingRangeStart) return false
        workingRangeEnd = time
        setView(viewStart, time)
        return true
    }

    fun setPlaybackRangeStart(time: Float): Boolean {
        // Playback ranges follow the same rules as working ranges but leave the view alone.
        if (time < 0f || time >= playbackRangeEnd) return false
        playbackRangeStart = time
        return true
    }

    fun setPlaybackRangeEnd(time: Float): Boolean {
        if (time > timelineLength || time <= playbackRangeStart) return false
        playbackRangeEnd = time
        return true
    }

    fun resetTimelineRanges() {
        // Every range and the view cover the whole timeline again; the scrub cursor is not
        // touched.
        val length = timelineLength
        workingRangeStart = 0f
        workingRangeEnd = length
        playbackRangeStart = 0f
        playbackRangeEnd = length
        viewStart = 0f
        viewEnd = length
    }

    private fun clampTimes() {
        val length = timelineLength
        // The ranges are reset only when one of them ends beyond the current length, as after
        // undoing to a shorter animation.
        if (workingRangeEnd > length || playbackRangeEnd > length || viewEnd > length) resetTimelineRanges()
        // The assignment runs the scrubTime setter, which clamps the cursor to the current length.
        scrubTime = scrubTime
    }

    /** Rebuilds the animation with each key time mapped by [map] (null drops the key) and the new [length]. */
    private fun retime(length: Float, map: (Float) -> Float?) {
        // Each keyframe time is mapped and keys mapped to null are dropped; when two keys map to
        // the same time, the later one replaces the earlier.
        fun track(keys: LinkedHashMap<Float, OKeyFrame>) =
            LinkedHashMap<Float, OKeyFrame>().apply { keys.forEach { (t, k) -> map(t)?.let { put(it, k) } } }
        val bones = LinkedHashMap<String, OBoneAnimation>()
        currentAnimation.bones.forEach { (name, bone) -> bones[name] = OBoneAnimation(track(bone.rotation), track(bone.position), track(bone.scale)) }
        // Only the bones and length change here. The sync markers and timeline stored in the
        // animation are kept, but buildAnimation takes both from the nodes instead.
        currentAnimation = OAnimation(length, currentAnimation.loop, bones, currentAnimation.syncMarkers, currentAnimation.timeline)
        // Notifies, sync markers and Action nodes whose start maps to null are removed; the rest
        // move to their mapped start, and their durations stay the same.
        nodeList.removeAll { map(it.startTime) == null }
        nodeList.forEach { it.startTime = map(it.startTime) ?: it.startTime }
        // The open Action's weight curves move with the animation: the root motion weight, the
        // head look weight and every bone blend curve key.
        activeAction = activeAction?.let { action ->
            action.copy(
                rootMotion = action.rootMotion.copy(weightCurve = action.rootMotion.weightCurve?.retimed(map)),
                headLook = action.headLook.copy(animationWeightCurve = action.headLook.animationWeightCurve?.retimed(map)),
                blend = action.blend.copy(boneCurves = action.blend.boneCurves.map { c -> c.copy(keys = c.keys.retimed(map)) }),
            )
        }
        // The length has changed, so ranges and the view start over at the full timeline.
        resetTimelineRanges()
    }

    private fun ActionBlendConfig.retimed(map: (Float) -> Float?) = copy(keys = keys.retimed(map))

    /**
     * Curve key times are doubles; they go through the same float mapping, and keys mapped to null
     * are dropped.
     */
    private fun List<ActionBlendCurveKey>.retimed(map: (Float) -> Float?) =
        mapNotNull { key -> map(key.time.toFloat())?.let { key.copy(time = it.toDouble()) } }

    /** Drops what lies before [time] and moves the rest to start at zero. */
    fun cropBefore(time: Float): Boolean {
        // Cropping at or beyond either end is refused.
        if (time <= 0f || time >= timelineLength) return false
        beginEdit()
        // For example, cropping a 2 s animation at 0.5 s gives 1.5 s: a key at 0.7 moves to 0.2, a
        // key within EPSILON before 0.5 lands on 0, and a key at 0.3 is dropped.
        retime(timelineLength - time) { t -> (t - time).takeIf { it >= -EPSILON }?.coerceAtLeast(0f) }
        return true
    }

    /** Drops what lies after [time]. */
    fun cropAfter(time: Float): Boolean {
        if (time <= 0f || time >= timelineLength) return false
        beginEdit()
        // The new length is time itself, and keys up to EPSILON past it are kept.
        retime(time) { t -> t.takeIf { it <= time + EPSILON } }
        return true
    }

    /** Inserts one frame at [time]: everything after it moves a frame later. */
    fun insertFrame(time: Float) {
        beginEdit()
        // Only keys strictly after time move; a key exactly at time stays where it is.
        retime(timelineLength + FRAME) { t -> if (t > time) t + FRAME else t }
    }

    fun appendFrameAtBeginning() {
        beginEdit()
        // Every key moves one frame later, leaving an empty first frame.
        retime(timelineLength + FRAME) { t -> t + FRAME }
    }

    fun appendFrameAtEnd() {
        beginEdit()
        // Keys keep their times; only the length grows by one frame.
        retime(timelineLength + FRAME) { t -> t }
    }

    /** Makes [time] the new start: what lay before it moves to the end, as one loop turned round. */
    fun reZeroAt(time: Float): Boolean {
        val length = timelineLength
        // Re-zeroing at either end would change nothing, so it is refused.
        if (time <= 0f || time >= length) return false
        beginEdit()
        // For example, on a 2 s animation re-zeroed at 0.5, a key at 0.5 goes to 0, one at 1.0 to
        // 0.5, and one at 0.2 to 1.7.
        retime(length) { t -> if (t >= time) t - time else t + (length - time) }
        return true
    }

    // ---- Preview ----

    internal fun isPreviewShowFlagEnabled(flag: AnimationEditorPreviewShowFlag): Boolean = flag in showFlags

    internal fun togglePreviewShowFlag(flag: AnimationEditorPreviewShowFlag): Boolean {
        // remove returns false for an absent flag, which is then added. The return value is the
        // flag's new state.
        if (!showFlags.remove(flag)) showFlags += flag
        return flag in showFlags
    }

    fun cyclePreviewLodMode() {
        val modes = AnimationEditorPreviewLodMode.entries
        previewLodMode = modes[(previewLodMode.ordinal + 1) % modes.size]
    }

    fun togglePreviewTurnTable() {
        previewTurnTable = !previewTurnTable
    }

    /** Orbits the preview camera round [bone]; false when the model has no such bone. */
    fun setPreviewOrbitBone(bone: String): Boolean {
        // An exact name wins over a case-insensitive match; either way the stored name is spelled
        // as the model spells it.
        val match = bones.firstOrNull { it == bone } ?: bones.firstOrNull { it.equals(bone, ignoreCase = true) } ?: return false
        previewOrbitBone = match
        previewCameraMode = AnimationEditorPreviewCameraMode.ORBIT_BONE
        return true
    }

    /** Steps to the next playback speed preset, or the previous one with [reverse]. */
    fun cyclePlaybackSpeedPreset(reverse: Boolean) {
        // A speed within 0.0001 of a preset counts as that preset.
        val index = PLAYBACK_SPEEDS.indexOfFirst { abs(it - playbackSpeed) < 0.0001f }
        val next = when {
            // A speed off the list goes to the first preset above it, whichever way the step runs,
            // and to 0.1 when it is above them all: 0.6 goes to 0.75 and 3 to 0.1.
            index < 0 -> PLAYBACK_SPEEDS.indexOfFirst { it > playbackSpeed }.takeIf { it >= 0 } ?: 0
            // Stepping wraps at both ends: back from 0.1 gives 2, and forward from 2 gives 0.1.
            reverse -> (index - 1 + PLAYBACK_SPEEDS.size) % PLAYBACK_SPEEDS.size
            else -> (index + 1) % PLAYBACK_SPEEDS.size
        }
        playbackSpeed = PLAYBACK_SPEEDS[next]
    }

    // ---- Action ----

    /** Opens [action] beside the animation: its segments, root motion, tag rules, curves, markers and windows become editable. */
    fun openAction(action: ActionAsset?) {
        // Every node whose type the Action registry knows is removed, not only the nodes the old
        // Action added. This is not recorded as an edit.
        if (activeAction != null) nodeList.removeAll(::isActionNode)
        activeAction = action
        action?.let(::addActionNodes)
        selectedActionSegmentId = null
        selectedCurveName = null
        // Curve selection and the edited curve names belong to the previous Action, so they are
        // cleared.
        editedCurves.clear()
    }

    /** A node that stands for an Action's section, window or marker. */
    private fun isActionNode(node: AnimationEditorNotifyNode) = ActionTypeRegistry.standard().find(node.typedNotifyType) != null

    /** The Action's markers and windows as timeline nodes, as the codec reads them. */
    private fun addActionNodes(action: ActionAsset) {
        val ids = (action.markers.map { it.id } + action.windows.map { it.id }).toSet()
        // Nodes with the same ids are removed first, so adding an Action's nodes twice never
        // duplicates them.
        nodeList.removeAll { it.guid in ids }
        // Markers become one-frame point notifies; windows become notify states lasting from their
        // start to their end time.
        action.markers.forEach { nodeList += actionNode(it.id, it.name, AnimationEditorNodeType.NOTIFY, it.trackIndex, it.time.toFloat(), FRAME, it.typeId, it.parameters, it.notifyGraphRef) }
        action.windows.forEach { nodeList += actionNode(it.id, it.name, AnimationEditorNodeType.NOTIFY_STATE, it.trackIndex, it.startTime.toFloat(), (it.endTime - it.startTime).toFloat(), it.typeId, it.parameters, it.notifyGraphRef) }
        // Makes sure the highest track any node uses has a name.
        nodeList.maxOfOrNull { it.trackIndex }?.let(::ensureTrack)
    }

    /** A node of [type] from stored parameters `{payloadClass, triggerWeight, typedFields, customPayload, branching}`. */
    internal fun actionNode(guid: UUID, name: String, nodeType: AnimationEditorNodeType, track: Int, start: Float, duration: Float, type: String, parameters: JsonObject, graphRef: String) =
        AnimationEditorNotifyNode(
            guid, name, nodeType, track, start, duration,
            payloadClass = parameters.get("payloadClass")?.asString.orEmpty(),
            triggerWeight = parameters.get("triggerWeight")?.asFloat ?: 0f,
            typedNotifyType = type,
            typedFields = parameters.get("typedFields")?.takeIf { it.isJsonObject }?.let { AnimNotifyPayloadJson.jsonObjectToMap(it.asJsonObject).filterNonNull() }.orEmpty(),
            customPayload = parameters.get("customPayload")?.takeIf { it.isJsonObject }?.let { AnimNotifyPayloadJson.jsonObjectToMap(it.asJsonObject).filterNonNull() }.orEmpty(),
            branching = parameters.get("branching")?.asBoolean ?: false,
            notifyGraphRef = graphRef,
        )

    /** [action] with the timeline's Action nodes as its markers and windows (notify states), as the codec writes them. */
    fun withActionNotifies(action: ActionAsset): ActionAsset {
        // Notify states become windows and every other Action node becomes a marker.
        val (windows, markers) = nodeList.filter(::isActionNode).partition { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
        fun parameters(node: AnimationEditorNotifyNode) = JsonObject().apply {
            // nodeType is written too, though actionNode does not read it back: when loading, a
            // node's kind comes from whether it is stored as a window or a marker.
            addProperty("nodeType", node.nodeType.name)
            addProperty("payloadClass", node.payloadClass)
            addProperty("triggerWeight", node.triggerWeight)
            add("typedFields", AnimNotifyPayloadJson.toJsonObject(node.typedFields))
            add("customPayload", AnimNotifyPayloadJson.toJsonObject(node.customPayload))
            addProperty("branching", node.branching)
        }
        return action.copy(
            windows = windows.map { ActionWindow(it.guid, resolveActionTypeIdForStorage(it), it.name, it.startTime.toDouble(), it.endTime.toDouble(), it.trackIndex, parameters(it)) },
            markers = markers.map { ActionMarker(it.guid, resolveActionTypeIdForStorage(it), it.name, it.startTime.toDouble(), it.trackIndex, parameters(it), if (it.isActionSection) "" else it.notifyGraphRef) },
        )
    }

    /** The open Action as the timeline has it, kept as the open one; null when none is open. */
    fun commitActionNotifies(): ActionAsset? = activeAction?.let(::withActionNotifies)?.also { activeAction = it }

    /**
     * The transform works on the current Action. An equal result records no edit and returns
     * false, as does having no Action open.
     */
    private fun editAction(transform: (ActionAsset) -> ActionAsset): Boolean {
        val action = activeAction ?: return false
        val updated = transform(action)
        if (updated == action) return false
        beginEdit()
        activeAction = updated
        return true
    }

    fun actionSegmentDuration(segment: ActionAnimationSegment): Float {
        // A segment whose animation is not among the assets is measured by the open timeline's
        // length.
        val length = assets.firstOrNull { it.animationName == segment.animationName }?.animation?.animationLength ?: timelineLength
        // Speed is floored at 0.01 so the division stays finite; a 2 s animation at 0.5x lasts 4
        // s.
        return (length / segment.speedMultiplier.coerceAtLeast(0.01)).toFloat()
    }

    /**
     * A non-blank reaction table id takes priority over the animation name; with neither, the
     * translated "none" text is shown.
     */
    fun actionSegmentDisplayName(segment: ActionAnimationSegment): String =
        segment.reactionTableId?.takeIf { it.isNotBlank() }?.let(::reactionTableDisplayName)
            ?: animationDisplayName(segment.animationName).ifBlank { aeText("value.none") }

    fun nudgeActionSegmentSpeed(id: UUID, delta: Double): Boolean = editAction { action ->
        action.copy(segments = action.segments.map {
            // The new speed is rounded to two decimals and kept between 0.1 and 5: 1.0 plus 0.05
            // gives 1.05, and 4.98 plus 0.1 gives 5.0.
            if (it.id == id) it.copy(speedMultiplier = ((it.speedMultiplier + delta) * 100).roundToInt().div(100.0).coerceIn(0.1, 5.0)) else it
        })
    }

    fun updateActionRootMotion(config: ActionRootMotionConfig): Boolean = editAction { it.copy(rootMotion = config) }

    /**
     * Flips whether the Action's execution can be interrupted, as one undoable edit.
     */
    fun toggleActionInterruptible(): Boolean = editAction { action ->
        val execution = action.tagRules.execution
        action.copy(tagRules = action.tagRules.copy(execution = execution.copy(interruptible = !execution.interruptible)))
    }

    // ---- Curves (the Action's weight curves) ----

    /** The curves of the open Action: root motion weight, head look weight, then one per bone blend curve. */
    fun curveNames(): List<String> {
        // With no Action open there are no curves.
        val action = activeAction ?: return emptyList()
        return buildList {
            // The two weight curves are listed while the Action has them, or while editedCurves
            // still names them.
            if (action.rootMotion.weightCurve != null || ROOT_MOTION_WEIGHT in editedCurves) add(ROOT_MOTION_WEIGHT)
            if (action.headLook.animationWeightCurve != null || HEAD_LOOK_WEIGHT in editedCurves) add(HEAD_LOOK_WEIGHT)
            // Each bone blend curve is named BONE_CURVE_PREFIX plus the bone name, in the Action's
            // order.
            action.blend.boneCurves.forEach { add(BONE_CURVE_PREFIX + it.boneName) }
        }
    }

    fun curveDisplayName(name: String): String = when {
        name == ROOT_MOTION_WEIGHT -> aeText("curve.root_motion_weight")
        name == HEAD_LOOK_WEIGHT -> aeText("curve.head_look_animation_weight")
        // Bone curves show the bone name; any other name is shown as it is.
        name.startsWith(BONE_CURVE_PREFIX) -> name.removePrefix(BONE_CURVE_PREFIX)
        else -> name
    }

    internal fun filteredCurveItems(): List<AnimationEditorCurveItem> =
        curveNames().map(::curveItem).filter { curveSearchQuery.isBlank() || it.displayName.contains(curveSearchQuery, ignoreCase = true) }

    /**
     * A selected name that is no longer listed, for example after the Action changed, gives null.
     */
    internal fun selectedCurveItem(): AnimationEditorCurveItem? = selectedCurveName?.takeIf { it in curveNames() }?.let(::curveItem)

    private fun curveItem(name: String): AnimationEditorCurveItem {
        // The count and the first and last times come from the stored keys, not from the plotted
        // samples.
        val keys = curveKeySamples(name)
        return AnimationEditorCurveItem(name, curveDisplayName(name), keys.size, keys.firstOrNull()?.time, keys.lastOrNull()?.time)
    }

    fun isActionWeightCurve(name: String): Boolean = name == ROOT_MOTION_WEIGHT || name == HEAD_LOOK_WEIGHT

    fun isActionWeightCurveSelected(): Boolean = selectedCurveName?.let(::isActionWeightCurve) == true

    /** For a bone curve whether it also weights the bone's children; null for the other curves. */
    fun actionBoneCurveIncludesDescendants(name: String): Boolean? = boneCurve(name)?.includeDescendants

    fun setActionBoneCurveIncludesDescendants(name: String, include: Boolean): Boolean {
        val bone = boneCurve(name)?.boneName ?: return false
        // Changes only the curve of that bone, as one Action edit.
        return editBoneCurves { curves -> curves.map { if (it.boneName == bone) it.copy(includeDescendants = include) else it } }
    }

    private fun boneCurve(name: String): ActionBoneBlendCurve? =
        name.takeIf { it.startsWith(BONE_CURVE_PREFIX) }?.removePrefix(BONE_CURVE_PREFIX)
            ?.let { bone -> activeAction?.blend?.boneCurves?.firstOrNull { it.boneName == bone } }

    /**
     * Every bone curve change goes through editAction, so it is undoable and an unchanged list
     * records nothing.
     */
    private fun editBoneCurves(transform: (List<ActionBoneBlendCurve>) -> List<ActionBoneBlendCurve>): Boolean =
        editAction { it.copy(blend = it.blend.copy(boneCurves = transform(it.blend.boneCurves))) }

    private fun curveConfig(name: String): ActionBlendConfig? = when (name) {
        // A missing root motion or head look curve is served as a disabled, empty config, so
        // keying it creates the curve.
        ROOT_MOTION_WEIGHT -> activeAction?.let { it.rootMotion.weightCurve ?: ActionBlendConfig(enabled = false) }
        HEAD_LOOK_WEIGHT -> activeAction?.let { it.headLook.animationWeightCurve ?: ActionBlendConfig(enabled = false) }
        else -> boneCurve(name)?.toBlendConfig()
    }

    private fun setCurveConfig(name: String, config: ActionBlendConfig): Boolean = when {
        name == ROOT_MOTION_WEIGHT -> editAction { it.copy(rootMotion = it.rootMotion.copy(weightCurve = config)) }
        name == HEAD_LOOK_WEIGHT -> editAction { it.copy(headLook = it.headLook.copy(animationWeightCurve = config)) }
        else -> {
            val bone = boneCurve(name)?.boneName
            // For bone curves only the keys and interpolation are taken from config; the other
            // settings of the bone curve stay.
            bone != null && editBoneCurves { curves ->
                curves.map { if (it.boneName == bone) it.copy(keys = config.keys, interpolation = config.interpolation) else it }
            }
        }
    }

    /**
     * An unknown name, or having no Action open, gives no samples.
     */
    fun curveKeySamples(name: String): List<AnimationEditorCurveSample> =
        curveConfig(name)?.keys.orEmpty().map { AnimationEditorCurveSample(it.time.toFloat(), it.weight.toFloat()) }

    /** The curve sampled every frame across the timeline. */
    fun curvePlotSamples(name: String): List<AnimationEditorCurveSample> {
        val config = curveConfig(name) ?: return emptyList()
        val length = timelineLength
        // One sample per frame, at most 600: a 2 s timeline gives 60 steps and 61 samples 1/30 s
        // apart, while a 30 s timeline is capped at 600 steps of 0.05 s.
        val count = (length / FRAME).roundToInt().coerceIn(1, 600)
        return (0..count).map { i ->
            val t = length * i / count
            // The curve is sampled with the timeline length passed along, the same way
            // selectedCurveKeyValue samples it.
            AnimationEditorCurveSample(t, config.sample(t.toDouble(), length.toDouble()).toFloat())
        }
    }

    fun selectedCurveKeyValue(time: Float): Float? {
        // This is the curve's value at time, sampled between keys, not only at a key.
        val config = selectedCurveName?.let(::curveConfig) ?: return null
        return config.sample(time.toDouble(), timelineLength.toDouble()).toFloat()
    }

    /**
     * A key counts as at the time when it lies within half a frame of it.
     */
    fun hasSelectedCurveKeyAt(time: Float = scrubTime): Boolean =
        selectedCurveName?.let(::curveKeySamples).orEmpty().any { abs(it.time - time) < FRAME / 2 }

    /** Sets a key of the selected curve at [time] to [value] (the curve's current value when null). */
    fun setSelectedCurveKey(time: Float = scrubTime, value: Float? = null): Boolean {
        val name = selectedCurveName ?: return false
        val config = curveConfig(name) ?: return false
        // The weight is the given value, or else the curve's current value there, or 1 when
        // nothing can be sampled, always clamped to 0..1.
        val weight = (value ?: selectedCurveKeyValue(time) ?: 1f).coerceIn(0f, 1f).toDouble()
        // Any key within half a frame of time is replaced, so keying the same frame twice keeps
        // one key.
        val keys = config.keys.filterNot { abs(it.time - time) < FRAME / 2 } + ActionBlendCurveKey(time.toDouble(), weight)
        // The name is recorded before the edit, so a weight curve that was only a disabled
        // placeholder stays listed from now on.
        editedCurves += name
        return setCurveConfig(name, config.copy(keys = keys.sortedBy { it.time }))
    }

    /** Moves the key of curve [name] at [from] to [to] with weight [value], as one edit. */
    fun moveCurveKey(name: String, from: Float, to: Float, value: Float): Boolean {
        val config = curveConfig(name) ?: return false
        // Keys within half a frame of either the old or the new time are removed, so the moved key
        // never lands beside a near-duplicate; the new time is clamped into the timeline.
        val keys = config.keys.filterNot { abs(it.time - from) < FRAME / 2 || abs(it.time - to) < FRAME / 2 } +
            ActionBlendCurveKey(to.coerceIn(0f, timelineLength).toDouble(), value.coerceIn(0f, 1f).toDouble())
        return setCurveConfig(name, config.copy(keys = keys.sortedBy { it.time }))
    }

    fun deleteSelectedCurveKey(time: Float = scrubTime): Boolean {
        val name = selectedCurveName ?: return false
        val config = curveConfig(name) ?: return false
        val keys = config.keys.filterNot { abs(it.time - time) < FRAME / 2 }
        // False when no key lies within half a frame of time.
        return keys.size != config.keys.size && setCurveConfig(name, config.copy(keys = keys))
    }

    fun selectedCurveInterpolationLabel(): String {
        // With no curve selected, the label names SMOOTH.
        val interpolation = selectedCurveName?.let(::curveConfig)?.interpolation ?: ActionBlendInterpolation.SMOOTH
        return aeText("curve.interpolation.${interpolation.name.lowercase(Locale.ROOT)}")
    }

    fun cycleSelectedCurveInterpolation(): Boolean {
        val name = selectedCurveName ?: return false
        val config = curveConfig(name) ?: return false
        val values = ActionBlendInterpolation.entries
        // Steps to the next interpolation by ordinal, wrapping after the last.
        return setCurveConfig(name, config.copy(interpolation = values[(config.interpolation.ordinal + 1) % values.size]))
    }

    /** Adds a weight curve to the Action: the root motion one, or a blend curve of [bone]. */
    fun createCurve(bone: String? = null): String? {
        val action = activeAction ?: return null
        // Without a bone this always creates the root motion curve; the head look curve is never
        // created here.
        val name = if (bone == null) ROOT_MOTION_WEIGHT else BONE_CURVE_PREFIX + bone
        // An existing curve of that name is not created again, and null is returned.
        if (name in curveNames()) return null
        val created = if (bone == null) {
            editedCurves += name
            // A new root motion curve starts flat, with weight 1 at the start and at the end of
            // the timeline.
            setCurveConfig(name, ActionBlendConfig(keys = listOf(ActionBlendCurveKey(0.0, 1.0), ActionBlendCurveKey(timelineLength.toDouble(), 1.0))))
        } else {
            // A bone curve is created only for a bone the model or animation has.
            bone in bones && editBoneCurves { it + ActionBoneBlendCurve(bone) }
        }
        // When nothing was created the selection is left alone; otherwise the new curve becomes
        // the selected one.
        if (!created && action == activeAction) return null
        selectedCurveName = name
        return name
    }

    fun resetSelectedCurve(): Boolean {
        val name = selectedCurveName ?: return false
        val config = curveConfig(name) ?: return false
        // Clearing a curve that already has no keys is refused, so no empty edit is recorded.
        return config.keys.isNotEmpty() && setCurveConfig(name, config.copy(keys = emptyList()))
    }

    fun removeSelectedCurve(): Boolean {
        val name = selectedCurveName ?: return false
        val removed = when {
            name == ROOT_MOTION_WEIGHT -> editAction { it.copy(rootMotion = it.rootMotion.copy(weightCurve = null)) }
            name == HEAD_LOOK_WEIGHT -> editAction { it.copy(headLook = it.headLook.copy(animationWeightCurve = null)) }
            else -> boneCurve(name)?.let { curve -> editBoneCurves { curves -> curves - curve } } ?: false
        }
        // The name leaves editedCurves even when removing fails, so a weight curve that was only a
        // placeholder stops being listed.
        editedCurves -= name
        if (removed) selectedCurveName = null
        return removed
    }

    /** Ends editing of the selected curve, leaving the curve as it is. */
    fun stopEditingSelectedCurves(): Boolean {
        if (selectedCurveName == null) return false
        selectedCurveName = null
        return true
    }

    /** Copies the keys of the bone curve [from] to a new blend curve of [targetBone]. */
    fun copyCurveToBone(from: String, targetBone: String): Boolean {
        val source = boneCurve(from) ?: return false
        // Refused when from is not a bone curve, when the target is the same bone, when no Action
        // is open (the null case) or when the target bone already has a curve.
        if (source.boneName == targetBone || activeAction?.blend?.boneCurves?.any { it.boneName == targetBone } != false) return false
        // The copy keeps every setting of the source curve, its keys included, and only the bone
        // changes.
        return editBoneCurves { it + source.copy(boneName = targetBone) }
    }

    /**
     * Null values are dropped; the LinkedHashMap keeps the entries in their original order.
     */
    private fun Map<String, Any?>.filterNonNull(): Map<String, Any> =
        entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(LinkedHashMap())

    companion object {
        // Timeline frames are 1/30 s; frame snapping, the minimum durations and the curve sampling
        // are all built on it.
        const val FRAME: Float = 1f / 30f
        // The tolerance used when checking paste ranges and crop edges.
        private const val EPSILON = 0.0001f
        // Undo keeps this many edits, counted in calls to beginEdit.
        private const val HISTORY_LIMIT = 100
        // Curve names that start with action: are the Action's weight curves; bone curves use the
        // action_bone: prefix plus the bone name.
        const val ROOT_MOTION_WEIGHT = "action:root_motion_weight"
        const val HEAD_LOOK_WEIGHT = "action:head_look_animation_weight"
        const val BONE_CURVE_PREFIX = "action_bone:"
        // Presets in ascending order, which the off-list case of cyclePlaybackSpeedPreset relies
        // on.
        val PLAYBACK_SPEEDS = listOf(0.1f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f)
    }
}
