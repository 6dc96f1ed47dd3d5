/*
 * Edits the settings of one NPC or of the player on the client: draft text values, model, faction,
 * equipment bones and animation graph, each sent to the server as a request payload. It also holds
 * the state tree catalog that child editors read and change. A server snapshot fills every draft
 * through loadSnapshot, both at construction and through applySnapshot. init builds the widgets of
 * whichever view is active, and each view switch sets view and then calls rebuildWidgets. Server
 * answers come back through the apply methods, which ignore payloads for another entity id and
 * mostly update status or the state the next rebuild shows.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.client.gui.screen.faction.NpcFactionEditorLayout
import cn.velvatec.npc.client.gui.screen.faction.NpcFactionEditorState
import cn.velvatec.npc.client.gui.screen.faction.NpcFactionListPanel
import cn.velvatec.npc.client.gui.screen.faction.NpcFactionRelationPanel
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.npc.network.editor.equipment.S2CModelEquipmentBindingSaveResultPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.client.gui.widget.NpcModelPreviewWidget
import cn.tallenia.spark_core.animation.equipment.SparkArmorBindingSlot
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentAttachment
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingConfig
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.screen.SpruceScreen
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Basic editor of one NPC or of the player: name, health, speed and (for NPCs) vision and combat
 * values, the model, the faction, the state tree bindings and the animation graph. It keeps the
 * state tree catalog the binding editor and the state tree editor read and update.
 */
class NpcBasicEditorScreen(snapshot: BasicEditorOpenSnapshot) : SpruceScreen(
    Component.translatable(
        if (snapshot.targetKind == BasicEditorTargetKind.PLAYER) "screen.dbe_npc.player_editor.title" else "screen.dbe_npc.basic_editor.title"
    )
) {
    /**
     * Chooses which widget set init builds; a change takes effect only on the next rebuildWidgets
     * call.
     */
    private enum class View { MAIN, FACTIONS, EQUIPMENT }

    /**
     * One editable text row. key names both its draft entry and its translation keys, shown
     * decides whether the target gets the row, and value reads its starting text from a snapshot.
     */
    private class Field(val key: String, val shown: (BasicEditorOpenSnapshot) -> Boolean, val value: (BasicEditorOpenSnapshot) -> String)

    /**
     * Holds the last snapshot taken; entityId and targetKind read through it, so
     * NpcBasicEditorClient compares against the newest one when deciding whether to reuse this
     * screen.
     */
    var snapshot: BasicEditorOpenSnapshot = snapshot
        private set
    val entityId: Int get() = snapshot.entityId
    val targetKind: BasicEditorTargetKind get() = snapshot.targetKind

    private var view = View.MAIN
    /**
     * Draft text per field key, in FIELDS order, holding only the rows the target shows; save
     * checks and parses only keys present here.
     */
    private val drafts = linkedMapOf<String, String>()
    private var factionId = snapshot.factionId
    /**
     * The model index string that the preview and the equipment binding parse. It changes only
     * when a snapshot arrives or the server reports a successful switch, not when a switch is
     * asked for.
     */
    private var currentModelIndex = snapshot.currentModelIndex
    /**
     * Blank while the target has no graph; openAnimationGraph then picks a new name instead of
     * resolving this one.
     */
    private var animationGraphId = snapshot.currentAnimationGraphId
    private var animationGraphBlueprintName = snapshot.currentAnimationGraphBlueprintName
    /**
     * The graph id last sent for resolving; a successful edit result adopts it as
     * animationGraphId.
     */
    private var requestedAnimationGraphId = ""
    /**
     * Id of the pending graph list request, -1 when none. applyAnimationGraphList accepts only the
     * answer carrying this value and then resets it, so a repeated or stale list is refused.
     */
    private var animationGraphListRequestId = -1L
    /**
     * Built from the constructor snapshot, then refreshed in place by loadSnapshot and by faction
     * library syncs, so the faction panels work on the same object across rebuilds.
     */
    private val factionState = NpcFactionEditorState(snapshot.factions, snapshot.factionId)
    /** The binding the equipment view edits, and its bone names by "items_main", "items_off" and armor slot. */
    private var equipmentBinding = SparkEquipmentBindingConfig()
    /**
     * Filled only by openEquipmentBinding; its insertion order gives the row order in the
     * equipment view.
     */
    private val equipmentBones = linkedMapOf<String, String>()
    /**
     * The message drawn at the bottom of the screen; each request and each server answer that sets
     * it replaces the previous text.
     */
    var status: Component = Component.empty()
        private set

    /**
     * Bound tree ids in order; loadSnapshot keeps only ids that are also in availableStateTrees.
     */
    private val stateTreeBindings = mutableListOf<String>()
    /**
     * Known tree ids, trimmed and without duplicates; the maps below key trees by these ids and
     * packages by package id.
     */
    private val availableStateTrees = mutableListOf<String>()
    private val stateTreeDisplayNames = linkedMapOf<String, String>()
    private val stateTreePackageIds = linkedMapOf<String, String>()
    private val stateTreePackageDisplayNames = linkedMapOf<String, String>()
    private val stateTreePackageEntryTrees = linkedMapOf<String, String>()
    /**
     * Trees and packages marked as defaults; updateDefaultStateTreePackage keeps a package here
     * only while one of its trees is in defaultStateTrees.
     */
    private val defaultStateTrees = linkedSetOf<String>()
    private val defaultStateTreePackages = linkedSetOf<String>()

    init {
        // Runs before init, because the widget code reads drafts and they must be filled first.
        loadSnapshot(snapshot)
    }

    /** Takes a fresh snapshot of the same target, replacing every draft value. */
    fun applySnapshot(next: BasicEditorOpenSnapshot) {
        snapshot = next
        loadSnapshot(next)
        // Before the screen is shown, minecraft is null; the first init then builds the widgets
        // from the new values anyway.
        if (minecraft != null) rebuildWidgets()
    }

    private fun loadSnapshot(source: BasicEditorOpenSnapshot) {
        // Clearing first removes any row the new snapshot no longer shows, so no stale draft is
        // left for save to parse.
        drafts.clear()
        FIELDS.filter { it.shown(source) }.forEach { drafts[it.key] = it.value(source) }
        factionId = source.factionId
        currentModelIndex = source.currentModelIndex
        animationGraphId = source.currentAnimationGraphId
        animationGraphBlueprintName = source.currentAnimationGraphBlueprintName
        factionState.applySnapshot(source.factions, source.factionId)
        // Every catalog collection is rebuilt from scratch, so trees registered by child editors
        // since the last snapshot are dropped.
        stateTreeBindings.clear()
        availableStateTrees.clear()
        stateTreeDisplayNames.clear()
        stateTreePackageIds.clear()
        stateTreePackageDisplayNames.clear()
        stateTreePackageEntryTrees.clear()
        defaultStateTrees.clear()
        defaultStateTreePackages.clear()
        // The plain id list and the option ids are merged: [" a ", "b"] with options b and c gives
        // [a, b, c].
        availableStateTrees += (source.availableStateTrees + source.availableStateTreeOptions.map { it.id })
            .map(String::trim).filter(String::isNotBlank).distinct()
        // registerAvailableStateTree finds these ids already present and only fills in names and
        // packages.
        source.availableStateTreeOptions.forEach { option ->
            registerAvailableStateTree(option.id, option.displayName, false, option.packageId, option.packageDisplayName, option.packageEntryTree)
            if (option.isDefaultTree) defaultStateTrees += option.id.trim()
            if (option.isDefaultPackage && option.packageId.isNotBlank()) defaultStateTreePackages += option.packageId.trim()
        }
        // Done last, once the catalog is complete, so a binding to a tree the snapshot does not
        // offer is dropped.
        stateTreeBindings += source.stateTreeBindings.map(String::trim).filter { it in availableStateTrees }.distinct()
    }

    /**
     * Called on every rebuildWidgets and resize, and builds only the active view, so each view
     * switch must set view before rebuilding.
     */
    override fun init() {
        when (view) {
            View.MAIN -> initMain()
            View.FACTIONS -> initFactions()
            View.EQUIPMENT -> initEquipment()
        }
    }

    /** The rotatable, zoomable preview of the target, posed with its current model. */
    private fun addModelPreview(equipmentBinding: (() -> SparkEquipmentBindingConfig?)? = null) {
        // The preview sits to the left of the field column, which ends 6 pixels left of center.
        val fieldX = width / 2 - FIELD_WIDTH - 6
        // The model index and, in the equipment view, the binding are passed as providers rather
        // than values, so they read this screen's current state whenever the widget calls them.
        addRenderableWidget(
            NpcModelPreviewWidget(
                Position.of(fieldX - PREVIEW_WIDTH - 10, 36), PREVIEW_WIDTH, PREVIEW_HEIGHT,
                entity = minecraft?.level?.getEntity(entityId) as? LivingEntity,
                equipmentBindingConfigProvider = equipmentBinding,
                modelIndexProvider = { ModelIndex.parse(currentModelIndex) },
            )
        )
    }

    /**
     * The left column holds one edit box per shown field; the right column holds the action
     * buttons.
     */
    private fun initMain() {
        addModelPreview()
        val fieldX = width / 2 - FIELD_WIDTH - 6
        var y = 36
        // Rows stack 22 pixels apart starting at y 36; for an NPC the ninth row starts at y 212.
        FIELDS.filter { it.shown(snapshot) }.forEach { field ->
            val box = EditBox(font, fieldX, y, FIELD_WIDTH, 18, Component.translatable("screen.dbe_npc.basic_editor.field.${field.key}"))
            box.setMaxLength(64)
            box.value = drafts[field.key].orEmpty()
            // Each keystroke writes the draft, so typed values survive a rebuild.
            box.setResponder { value -> drafts[field.key] = value }
            addRenderableWidget(box)
            y += 22
        }
        val buttonX = width / 2 + 6
        var buttonY = 36
        // Local helper: each call adds the next button 24 pixels lower in the right column.
        fun button(key: String, enabled: Boolean = true, action: () -> Unit) {
            addRenderableWidget(SpruceButtonWidget(Position.of(buttonX, buttonY), BUTTON_WIDTH, 20, Component.translatable("screen.dbe_npc.basic_editor.button.$key")) { action() }
                .also { it.active = enabled })
            buttonY += 24
        }
        // Disabled with one model or none, since a switch would land on the same model.
        button("model", snapshot.models.size > 1) { switchToNextModel() }
        button("bindings") { openStateTreeBindingScreen() }
        button("animation_graph") { openAnimationGraph() }
        // Disabled when the model index does not parse, since openEquipmentBinding would then
        // return without doing anything.
        button("equipment_binding", ModelIndex.parse(currentModelIndex) != null) { openEquipmentBinding() }
        if (snapshot.capabilities.faction) button("factions") { openFactions() }
        if (snapshot.capabilities.delete) button("delete") { deleteTarget() }
        button("save") { save() }
        button("close") { onClose() }
    }

    private fun initFactions() {
        // The list column is half the width less 16, at least 120, and the relation panel takes
        // the rest, at least 80. On a 400 pixel wide screen that gives 184 at x 10 and 186 at x
        // 204.
        val mainWidth = (width / 2 - 16).coerceAtLeast(120)
        val layout = NpcFactionEditorLayout(mainX = 10, mainWidth = mainWidth, relationX = 20 + mainWidth, relationWidth = (width - mainWidth - 30).coerceAtLeast(80))
        // The list panel adds its widgets through callbacks, and its back action returns to the
        // main view.
        NpcFactionListPanel(
            entityId = entityId,
            state = factionState,
            parent = this,
            layout = layout,
            screenHeight = height,
            addOptionList = { addRenderableWidget(it) },
            addButton = { addRenderableWidget(it) },
            rebuild = ::rebuildWidgets,
            openParent = {
                view = View.MAIN
                rebuildWidgets()
            }
        ).addToScreen()
        // The relation panel is built only while the shared state marks it open, so opening it
        // takes a rebuild.
        if (factionState.relationPanelOpen) {
            NpcFactionRelationPanel(entityId, factionState, layout, height, { addRenderableWidget(it) }, ::rebuildWidgets).addToScreen()
        }
    }

    private fun initEquipment() {
        // This preview shows the bones as typed, before they are saved.
        addModelPreview { editedEquipmentBinding() }
        val fieldX = width / 2 - FIELD_WIDTH - 6
        var y = 36
        // Rows follow the insertion order of equipmentBones: main hand, off hand, then each armor
        // slot.
        equipmentBones.keys.forEach { key ->
            val box = EditBox(font, fieldX, y, FIELD_WIDTH, 18, Component.translatable("screen.dbe_npc.basic_editor.equipment.$key"))
            box.setMaxLength(64)
            box.value = equipmentBones[key].orEmpty()
            box.setResponder { value -> equipmentBones[key] = value }
            addRenderableWidget(box)
            y += 22
        }
        addRenderableWidget(SpruceButtonWidget(Position.of(width / 2 + 6, 36), BUTTON_WIDTH, 20, Component.translatable("screen.dbe_npc.basic_editor.button.save_equipment_binding")) { saveEquipmentBinding() })
        addRenderableWidget(SpruceButtonWidget(Position.of(width / 2 + 6, 60), BUTTON_WIDTH, 20, Component.translatable("screen.dbe_npc.basic_editor.button.back")) {
            view = View.MAIN
            rebuildWidgets()
        })
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Widgets are drawn first, then the title and the status on top of them.
        super.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF)
        guiGraphics.drawCenteredString(font, status, width / 2, height - 14, 0xFFFFFF)
    }

    // =========================================================================
    // Saving and the other requests
    // =========================================================================

    /**
     * Sends the draft values; nothing is sent while a number field does not parse, and the status
     * names the first such field.
     */
    fun save(): Boolean {
        // Name is the only free-text row. Every other shown draft must parse as a double, integers
        // included: "1.5" passes, while "abc" or a blank row stops the save.
        val invalid = FIELDS.firstOrNull { field -> field.key in drafts && field.key != "name" && drafts[field.key]!!.trim().toDoubleOrNull() == null }
        if (invalid != null) {
            status = Component.translatable("screen.dbe_npc.basic_editor.status.invalid", Component.translatable("screen.dbe_npc.basic_editor.field.${invalid.key}"))
            return false
        }
        fun float(key: String) = drafts[key]!!.trim().toFloat()
        // attack_interval goes through double and is truncated with toInt, so "2.9" is sent as 2.
        fun double(key: String) = drafts[key]!!.trim().toDouble()
        // The player payload carries no name, vision or combat values.
        val payload = when (targetKind) {
            BasicEditorTargetKind.NPC -> C2SUpdateNpcBasicSettingsPayload(
                entityId = entityId,
                name = drafts["name"].orEmpty().trim(),
                health = float("health"),
                visionFov = float("vision_fov"),
                visionRange = float("vision_range"),
                speed = float("speed"),
                attackDamage = float("attack_damage"),
                attackInterval = double("attack_interval").toInt(),
                attackRange = float("attack_range"),
                attackDistance = double("attack_distance"),
            )
            BasicEditorTargetKind.PLAYER -> C2SUpdatePlayerBasicSettingsPayload(
                entityId = entityId,
                health = float("health"),
                speed = float("speed"),
                attackDistance = double("attack_distance"),
            )
        }
        PacketDistributor.sendToServer(payload)
        // Saved here means sent; any answer from the server arrives separately.
        status = Component.translatable("screen.dbe_npc.basic_editor.status.saved")
        return true
    }

    /** Asks the server for the next model in the offered list, after the current one. */
    private fun switchToNextModel() {
        val models = snapshot.models
        if (models.isEmpty()) return
        // indexOfFirst gives -1 for an unknown index, which wraps to the first model. With models
        // [a, b, c] and current c, (2 + 1) % 3 picks a.
        val next = models[(models.indexOfFirst { it.modelIndex == currentModelIndex } + 1) % models.size].modelIndex
        // Set before sending: the server's answer may arrive within the send and must win.
        status = Component.translatable("screen.dbe_npc.basic_editor.status.model_requested", next)
        // currentModelIndex stays unchanged until a result payload reports ok.
        when (targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(C2SSwitchNpcModelPayload(entityId, next))
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(C2SSwitchPlayerModelPayload(entityId, next))
        }
    }

    /**
     * Resolves the target's animation graph. A target without one has it created under
     * "dbe_npc:animation_graphs/npc_<entity id>", then "npc_<entity id>_2" and so on, the first name
     * no stored graph holds (asked from the server's graph list first); the server's answer opens the
     * graph editor over this screen.
     */
    private fun openAnimationGraph() {
        status = Component.translatable("screen.dbe_npc.basic_editor.status.animation_graph_requested")
        // A target with a graph resolves it directly; otherwise the name choice waits for the
        // server's list.
        if (animationGraphId.isNotBlank()) return resolveAnimationGraph(animationGraphId)
        // nanoTime only has to differ between requests so that applyAnimationGraphList can match
        // its answer.
        animationGraphListRequestId = System.nanoTime()
        PacketDistributor.sendToServer(C2SRequestNpcAnimationGraphListPayload(entityId, ANIMATION_GRAPH_ROLE, animationGraphListRequestId))
    }

    private fun resolveAnimationGraph(graphId: String) {
        // Kept so the edit result can adopt this id once the server resolves it.
        requestedAnimationGraphId = graphId
        PacketDistributor.sendToServer(C2SResolveNpcAnimationGraphPayload(entityId, requestedAnimationGraphId, ANIMATION_GRAPH_ROLE))
    }

    /** Opens the equipment binding of the current model: its saved binding, or the one its bones suggest. */
    private fun openEquipmentBinding() {
        val modelIndex = ModelIndex.parse(currentModelIndex) ?: return
        // Read fresh from the registry on each opening, so bones typed earlier and never saved are
        // dropped.
        equipmentBinding = SparkEquipmentBindingRegistry.resolve(modelIndex, OModel.getOrEmpty(modelIndex))
        equipmentBones.clear()
        // Only the first main-hand and off-hand attachment is editable; editedEquipmentBinding
        // keeps the others unchanged.
        equipmentBones["items_main"] = equipmentBinding.itemsMain.firstOrNull()?.bone.orEmpty()
        equipmentBones["items_off"] = equipmentBinding.itemsOff.firstOrNull()?.bone.orEmpty()
        SparkArmorBindingSlot.entries.forEach { slot -> equipmentBones[slot.jsonName] = equipmentBinding.armorSlots[slot]?.bone.orEmpty() }
        view = View.EQUIPMENT
        rebuildWidgets()
    }

    /** The binding with the typed bones; an attachment keeps its transform, a blank bone drops it. */
    private fun editedEquipmentBinding(): SparkEquipmentBindingConfig {
        // A typed bone keeps the old attachment's other values through copy, or starts a new
        // attachment. For example, old {bone a} with "b" typed becomes {bone b}; a blank or
        // missing row gives null.
        fun attachment(old: SparkEquipmentAttachment?, key: String): SparkEquipmentAttachment? =
            equipmentBones[key]?.trim()?.takeIf(String::isNotBlank)?.let { bone -> (old ?: SparkEquipmentAttachment(bone)).copy(bone = bone) }
        // The first attachment is replaced or dropped, and the rest are appended as they were.
        fun items(old: List<SparkEquipmentAttachment>, key: String) =
            listOfNotNull(attachment(old.firstOrNull(), key)) + old.drop(1)
        // Armor slots with a blank bone are left out of the map.
        return SparkEquipmentBindingConfig(
            itemsMain = items(equipmentBinding.itemsMain, "items_main"),
            itemsOff = items(equipmentBinding.itemsOff, "items_off"),
            armorSlots = SparkArmorBindingSlot.entries.mapNotNull { slot -> attachment(equipmentBinding.armorSlots[slot], slot.jsonName)?.let { slot to it } }.toMap(),
        )
    }

    /** Sends the edited binding for the current model; the server checks its bones, writes it and answers. */
    private fun saveEquipmentBinding() {
        // Encoded in the registry's own format; the result comes back through
        // applyModelEquipmentBindingSaveResult.
        val modelIndex = ModelIndex.parse(currentModelIndex) ?: return
        PacketDistributor.sendToServer(C2SSaveModelEquipmentBindingPayload(entityId, modelIndex, SparkEquipmentBindingRegistry.encode(editedEquipmentBinding())))
    }

    private fun deleteTarget() {
        // Closes without waiting for the server's answer.
        PacketDistributor.sendToServer(C2SDeleteNpcPayload(entityId))
        onClose()
    }

    private fun openFactions() {
        view = View.FACTIONS
        rebuildWidgets()
    }

    fun openStateTreeBindingScreen() {
        // The lists are copied with toList, so changes inside the binding editor do not alter this
        // screen's lists directly.
        minecraft?.setScreen(
            NpcBindingEditorScreen(
                entityId = entityId,
                initialStateTrees = stateTreeBindings.toList(),
                initialAvailableStateTrees = availableStateTrees.toList(),
                initialStateTreeDisplayNames = emptyMap(),
                initialStateTreePackageIds = emptyMap(),
                initialStateTreePackageDisplayNames = emptyMap(),
                initialStateTreePackageEntryTrees = emptyMap(),
                initialDefaultStateTrees = emptySet(),
                initialDefaultStateTreePackages = emptySet(),
                targetKind = targetKind,
                parent = this
            )
        )
    }

    // =========================================================================
    // Results from the server
    // =========================================================================

    fun applyBasicSettings(payload: S2CRefreshNpcBasicSettingsPayload) {
        // Only the vision and combat drafts are replaced; name, health and speed keep what the
        // user typed.
        if (payload.entityId != entityId) return
        drafts["vision_fov"] = payload.visionFov.toString()
        drafts["vision_range"] = payload.visionRange.toString()
        drafts["attack_damage"] = payload.attackDamage.toString()
        drafts["attack_interval"] = payload.baseMeleeInterval.toString()
        drafts["attack_range"] = payload.meleeRange.toString()
        drafts["attack_distance"] = payload.attackDistance.toString()
        // Rebuilt only in the main view, whose fields show the drafts; other views pick them up on
        // the next rebuild into the main view.
        if (minecraft != null && view == View.MAIN) rebuildWidgets()
    }

    fun applyFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
        // Any screen accepts a negative entityId; a non-negative one must match this target.
        if (payload.entityId >= 0 && payload.entityId != entityId) return
        // Only a sync for this very entity can change its own faction.
        if (payload.entityId == entityId && payload.currentFactionId.isNotBlank()) factionId = payload.currentFactionId
        // The faction being edited stays selected; the NPC's own faction is the fallback.
        factionState.applySnapshot(payload.factions, payload.selectedFactionId.ifBlank { factionId })
        if (minecraft != null) rebuildWidgets()
    }

    fun updateFactionSelection(factionId: String) {
        // Kept as the fallback selection for the next faction library sync.
        this.factionId = factionId
    }

    fun applyPlayerModelSwitchResult(payload: S2CPlayerModelSwitchResultPayload) {
        if (payload.entityId != entityId) return
        // A failed switch keeps the current model and only reports the message.
        if (payload.ok) currentModelIndex = payload.modelIndex
        // Here the message is a translation key with the model index as argument; the NPC result
        // below shows its message as literal text.
        status = Component.translatable(payload.message, payload.modelIndex)
    }

    fun applyNpcModelSwitchResult(payload: S2CNpcModelSwitchResultPayload) {
        if (payload.entityId != entityId) return
        if (payload.ok) currentModelIndex = payload.modelIndex
        status = Component.literal(payload.message)
    }

    fun applyModelEquipmentBindingSaveResult(payload: S2CModelEquipmentBindingSaveResultPayload) {
        if (payload.entityId != entityId) return
        status = Component.literal(payload.message)
    }

    /** The stored graphs openAnimationGraph asked for; false for a list this screen did not ask for. */
    fun applyAnimationGraphList(payload: S2CNpcAnimationGraphListPayload): Boolean {
        // All three must match, so a list asked for by another screen, or by an older request,
        // returns false.
        if (payload.entityId != entityId || payload.graphRole != ANIMATION_GRAPH_ROLE || payload.requestId != animationGraphListRequestId) return false
        animationGraphListRequestId = -1L
        // Only the last path segment of each stored id counts: "dbe_npc:animation_graphs/npc_7"
        // yields "npc_7". Ids that do not parse are skipped.
        val used = payload.entries.mapNotNull { ResourceLocation.tryParse(it.graphId)?.path?.substringAfterLast('/') }.toSet()
        var name = "npc_$entityId"
        var index = 2
        // With npc_7 and npc_7_2 taken, entity 7 gets npc_7_3.
        while (name in used) name = "npc_${entityId}_${index++}"
        resolveAnimationGraph("dbe_npc:animation_graphs/$name")
        return true
    }

    fun applyAnimationGraphEditResult(payload: S2CNpcAnimationGraphEditResultPayload) {
        if (payload.entityId != entityId || payload.graphRole != ANIMATION_GRAPH_ROLE) return
        if (payload.ok && payload.blueprintName.isNotBlank()) {
            // The graph resolved for a target without one becomes its graph, stored with it.
            if (animationGraphId.isBlank() && requestedAnimationGraphId.isNotBlank()) {
                PacketDistributor.sendToServer(C2SReloadNpcAnimationGraphPayload(entityId, payload.blueprintName, true, ANIMATION_GRAPH_ROLE))
            }
            animationGraphBlueprintName = payload.blueprintName
            // Set after the check above, which relies on animationGraphId still being blank.
            if (requestedAnimationGraphId.isNotBlank()) animationGraphId = requestedAnimationGraphId
        }
        // An empty message leaves the previous status in place.
        if (payload.message.isNotBlank()) status = Component.literal(payload.message)
    }

    /** What the animation graph editor opened from this screen needs to find its way back to the target's graph. */
    fun animationGraphNavigationMetadata(): Map<String, String> {
        // A negative entity id gives no metadata.
        if (entityId < 0) return emptyMap()
        return mapOf(
            "entity_id" to entityId.toString(),
            "animation_graph_id" to animationGraphId,
            "animation_graph_blueprint_name" to animationGraphBlueprintName,
            "animation_graph_role" to ANIMATION_GRAPH_ROLE,
        )
    }

    // =========================================================================
    // State tree catalog shared with the binding and state tree editors
    // =========================================================================

    fun stateTreeDisplayNamesSnapshot(): Map<String, String> = stateTreeDisplayNames.toMap()
    /**
     * Each snapshot method returns a copy, so a caller holding it sees no later change.
     */
    fun stateTreePackageIdsSnapshot(): Map<String, String> = stateTreePackageIds.toMap()
    fun stateTreePackageDisplayNamesSnapshot(): Map<String, String> = stateTreePackageDisplayNames.toMap()
    fun stateTreePackageEntryTreesSnapshot(): Map<String, String> = stateTreePackageEntryTrees.toMap()
    fun defaultStateTreesSnapshot(): Set<String> = defaultStateTrees.toSet()
    fun defaultStateTreePackagesSnapshot(): Set<String> = defaultStateTreePackages.toSet()

    /**
     * Adds (or updates) a tree; blank names and package values leave what is known unchanged.
     * selectTree matters only to the binding editor's tree list; this screen lists no trees.
     */
    fun registerAvailableStateTree(
        treeId: String,
        displayName: String = "",
        selectTree: Boolean = false,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val id = treeId.trim()
        if (id.isBlank()) return
        // The order of first registration is kept; an id already known is not moved.
        if (id !in availableStateTrees) availableStateTrees += id
        displayName.trim().takeIf(String::isNotBlank)?.let { stateTreeDisplayNames[id] = it }
        val pkg = packageId.trim()
        // Package names and entry trees are keyed by package id, so one call updates them for
        // every tree in that package.
        if (pkg.isNotBlank()) {
            // A blank package argument never clears a tree's package; it can only be set or
            // replaced here.
            stateTreePackageIds[id] = pkg
            packageDisplayName.trim().takeIf(String::isNotBlank)?.let { stateTreePackageDisplayNames[pkg] = it }
            packageEntryTree.trim().takeIf(String::isNotBlank)?.let { stateTreePackageEntryTrees[pkg] = it }
        }
    }

    /** Renames a tree everywhere it is known, bindings and default marker included. */
    fun replaceAvailableStateTree(
        oldTreeId: String,
        newTreeId: String,
        displayName: String,
        selectTree: Boolean,
        packageId: String,
        packageDisplayName: String,
        packageEntryTree: String,
    ) {
        val oldId = oldTreeId.trim()
        val newId = newTreeId.trim()
        // A blank new id does nothing.
        if (newId.isBlank()) return
        if (oldId.isNotBlank() && oldId != newId) {
            val index = availableStateTrees.indexOf(oldId)
            // The new id takes the old one's place in the list; if the new id is already known,
            // the old entry is removed instead, keeping ids distinct. Renaming a to c in [a, b]
            // gives [c, b], while renaming a to b gives [b].
            if (index >= 0 && newId !in availableStateTrees) availableStateTrees[index] = newId else availableStateTrees.remove(oldId)
            val bindingIndex = stateTreeBindings.indexOf(oldId)
            if (bindingIndex >= 0) {
                // Bindings follow the same rule: renaming a to b in bound [a, b] leaves [b].
                if (newId in stateTreeBindings) stateTreeBindings.removeAt(bindingIndex) else stateTreeBindings[bindingIndex] = newId
            }
            stateTreeDisplayNames.remove(oldId)
            stateTreePackageIds.remove(oldId)
            // The default mark moves with the tree.
            if (defaultStateTrees.remove(oldId)) defaultStateTrees += newId
        }
        // When the id changed, its old name and package were removed above, so blank arguments
        // here leave the new id without them.
        registerAvailableStateTree(newId, displayName, selectTree, packageId, packageDisplayName, packageEntryTree)
    }

    fun updateBehaviorBindings(bindings: List<String>) {
        stateTreeBindings.clear()
        // Blank entries are dropped from the bindings, and entries that become equal after
        // trimming collapse into one.
        stateTreeBindings += bindings.map(String::trim).filter(String::isNotBlank).distinct()
        // Bound trees missing from the catalog are added to it; registerAvailableStateTree ignores
        // blank ids.
        bindings.forEach { registerAvailableStateTree(it) }
    }

    fun removeAvailableStateTree(treeId: String) {
        val id = treeId.trim()
        // The package name and entry tree stay, since they are keyed by package rather than by
        // tree.
        availableStateTrees.remove(id)
        stateTreeBindings.remove(id)
        stateTreeDisplayNames.remove(id)
        stateTreePackageIds.remove(id)
        defaultStateTrees.remove(id)
    }

    /** Drops a package with every tree in it. */
    fun removeStateTreePackage(packageId: String) {
        val pkg = packageId.trim()
        if (pkg.isBlank()) return
        // toList copies the keys first, because removeAvailableStateTree removes entries from the
        // map being filtered.
        stateTreePackageIds.filterValues { it == pkg }.keys.toList().forEach(::removeAvailableStateTree)
        stateTreePackageDisplayNames.remove(pkg)
        stateTreePackageEntryTrees.remove(pkg)
        defaultStateTreePackages.remove(pkg)
    }

    /** Replaces the package's default trees; the package is a default package while it has one. */
    fun updateDefaultStateTreePackage(packageId: String, defaultTreeIds: List<String>) {
        val pkg = packageId.trim()
        if (pkg.isBlank()) return
        // Clears this package's previous default trees before the new ones are added.
        defaultStateTrees.removeIf { stateTreePackageIds[it] == pkg }
        // Ids not in the catalog are ignored.
        defaultStateTrees += defaultTreeIds.map(String::trim).filter { it in availableStateTrees }
        // With no default tree of its own left, the package stops being a default package.
        if (defaultStateTrees.any { stateTreePackageIds[it] == pkg }) defaultStateTreePackages += pkg else defaultStateTreePackages.remove(pkg)
    }

    private companion object {
        const val FIELD_WIDTH = 150
        const val BUTTON_WIDTH = 150
        const val PREVIEW_WIDTH = 120
        const val PREVIEW_HEIGHT = 180
        /**
         * The role sent with every animation graph request and required on every graph answer this
         * screen accepts.
         */
        const val ANIMATION_GRAPH_ROLE = "animation"

        /** The editable values in screen order; vision and combat rows only for targets that have them. */
        val FIELDS = listOf(
            Field("name", { it.targetKind == BasicEditorTargetKind.NPC }) { it.name },
            Field("health", { true }) { it.health.toString() },
            Field("speed", { true }) { it.speed.toString() },
            Field("vision_fov", { it.capabilities.vision }) { it.visionFov.toString() },
            Field("vision_range", { it.capabilities.vision }) { it.visionRange.toString() },
            Field("attack_damage", { it.capabilities.combat }) { it.attackDamage.toString() },
            Field("attack_interval", { it.capabilities.combat }) { it.attackInterval.toString() },
            Field("attack_range", { it.capabilities.combat }) { it.attackRange.toString() },
            Field("attack_distance", { true }) { it.attackDistance.toString() },
        )
    }
}
