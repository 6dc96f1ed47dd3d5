package cn.velvatec.blueprint.client

import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphInputParameters
import cn.velvatec.storage.animation_graph.AnimationGraphSaveSession
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

/**
 * The asset panel at the left of the MGMC editor while it edits a Spark animation graph: it lists
 * the graph's parameters and blend spaces (or, after a blend space player node is opened, its blend
 * space; an opened state machine node's states are edited on the canvas beside it), and carries the
 * graph's save. The main graph of an
 * entity is saved to the server with its sidecar config; an internal graph (opened from another
 * graph, which it returns to) is kept as a draft of its owner and has no save of its own.
 */
class SparkAnimationGraphAssetSidebar private constructor(
    private val screen: Screen,
    private val state: BlueprintState,
    private val blueprintName: String,
) {
    private var status = ""
    /**
     * The caller of the last save asked with a callback. It is told once, then cleared.
     */
    private var pendingResult: Consumer<Boolean>? = null
    /** One save in flight; a save asked for meanwhile follows it, and a result older than the edits keeps the graph unsaved. */
    private val saveSession = AnimationGraphSaveSession(
        currentGraphLabel = { blueprintName },
        prepareSave = { entry() != null },
        sendSave = ::sendSave,
        setStatus = { message, _ -> status = message },
        onDirtyChanged = { dirty -> if (dirty) state.isDirty = true },
        onSavingChanged = {},
    )
    private var scroll = 0
    private var draggingScroll = false
    /** The node opened with [openNodeTarget]: its title and the rows shown for it. */
    private var target: Pair<String, List<String>>? = null
    /** The search and add field at the top of the panel: it filters the parameters, Enter adds one. */
    private var query = ""
    private var fieldFocused = false
    /** The state machine node opened with [openNodeTarget] and its machine, edited on the canvas right of the panel. */
    private var machineNode: GuiNode? = null
    private var machine: JsonObject? = null
    private var panX = 0.0
    private var panY = 0.0
    /**
     * The node id a transition drag started from, or ENTRY when it started on the entry marker.
     */
    private var transitionFrom: String? = null
    private val stateGraph = StateGraphCanvasInteraction(object : StateGraphCanvasInteraction.Callbacks {
        override fun handleButtonClick(mouseX: Double, mouseY: Double): Boolean {
            // The state machine's title row closes it; the row below adds a state.
            val title = TOP + 8 + FIELD_HEIGHT - scroll
            if (!insidePanel(mouseX, mouseY) || mouseY < title || mouseY >= title + 2 * ROW_HEIGHT) return false
            val machine = machine ?: return false
            if (mouseY < title + ROW_HEIGHT) {
                this@SparkAnimationGraphAssetSidebar.machine = null
                machineNode = null
                target = null
                return true
            }
            val id = SparkAnimationStateMachineAuthoring.uniqueId("state", stateIds().toSet())
            // New states stack 30 units lower per existing state. With 2 states and no pan, screen
            // (190, 146) is world (190, 146).
            val world = screenToWorld(PANEL_WIDTH + 40.0, TOP + 60.0 + SparkAnimationStateMachineAuthoring.states(machine).size() * 30)
            SparkAnimationStateMachineAuthoring.states(machine).add(SparkAnimationStateMachineAuthoring.newState(id, id, world.first.toInt(), world.second.toInt()))
            SparkAnimationStateMachineAuthoring.setPosition(machine, id, world.first.toInt(), world.second.toInt())
            machineEdited()
            return true
        }

        // The canvas is everything right of the panel and below the top bar.
        override fun insideCanvas(mouseX: Double, mouseY: Double): Boolean = mouseX >= PANEL_WIDTH && mouseY >= TOP

        override fun clearFieldFocus() {
            fieldFocused = false
        }

        override fun nodeAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.NodeHit? {
            val (x, y) = screenToWorld(mouseX, mouseY)
            // Render draws states in list order, so the last hit is the one drawn on top.
            return stateIds().lastOrNull { id ->
                val (sx, sy) = nodePosition(id)
                x >= sx && x < sx + STATE_WIDTH && y >= sy && y < sy + STATE_HEIGHT
            }?.let { StateGraphCanvasInteraction.NodeHit(it) }
        }

        override fun nodePosition(nodeId: String): Pair<Double, Double> =
            SparkAnimationStateMachineAuthoring.position(machine ?: JsonObject(), nodeId).let { it.first.toDouble() to it.second.toDouble() }

        /** A state's port is its right end; the entry marker's is the marker itself. */
        override fun portAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.PortHit? {
            val (x, y) = screenToWorld(mouseX, mouseY)
            // The entry marker is drawn at fixed screen coordinates and does not pan. It is tested
            // with the raw mouse position, not world coordinates.
            if (mouseX >= PANEL_WIDTH + 4 && mouseX < PANEL_WIDTH + 4 + ENTRY_SIZE && mouseY >= TOP + 4 && mouseY < TOP + 4 + ENTRY_SIZE) {
                return StateGraphCanvasInteraction.PortHit(ENTRY, "OUTPUT")
            }
            // Only the rightmost PORT_WIDTH of a state is its port: world x from sx + 72 to sx +
            // 80.
            return nodeAt(mouseX, mouseY)?.takeIf { x >= nodePosition(it.id).first + STATE_WIDTH - PORT_WIDTH }
                ?.let { StateGraphCanvasInteraction.PortHit(it.id, "OUTPUT") }
        }

        override fun startTransitionDrag(port: StateGraphCanvasInteraction.PortHit) {
            transitionFrom = port.nodeId
        }

        override fun hasTransitionDrag(): Boolean = transitionFrom != null

        /** Dropped on a state: the entry marker makes it the entry, a state's port connects the two. */
        override fun finishTransitionDrag(mouseX: Double, mouseY: Double): Boolean {
            val from = transitionFrom ?: return false
            // Cleared first, so a drop anywhere ends the drag. A drop off every state is still
            // consumed and changes nothing.
            transitionFrom = null
            val machine = machine ?: return true
            val to = nodeAt(mouseX, mouseY)?.id ?: return true
            // A drag from the entry marker only moves the entry and adds no transition.
            if (from == ENTRY) {
                SparkAnimationStateMachineAuthoring.setEntryState(machine, to)
            } else {
                val transitions = SparkAnimationStateMachineAuthoring.transitions(machine)
                // The id is "<from>_to_<to>", made unique against existing transition ids. A
                // transition without an id counts as "".
                val id = SparkAnimationStateMachineAuthoring.uniqueId("${from}_to_$to", transitions.map { it.asJsonObject.get("id")?.asString.orEmpty() }.toSet())
                transitions.add(SparkAnimationStateMachineAuthoring.newTransition(id, from, to))
            }
            machineEdited()
            return true
        }

        override fun selectNode(node: StateGraphCanvasInteraction.NodeHit) {}

        override fun selectTransition(transition: StateGraphCanvasInteraction.TransitionHit) {}

        // No zoom: world is screen minus pan.
        override fun screenToWorld(mouseX: Double, mouseY: Double): Pair<Double, Double> = mouseX - panX to mouseY - panY

        override fun moveNodeTo(nodeId: String, worldX: Double, worldY: Double) {
            // Positions are stored truncated to whole units.
            SparkAnimationStateMachineAuthoring.setPosition(machine ?: return, nodeId, worldX.toInt(), worldY.toInt())
            machineEdited()
        }

        override fun panBy(deltaX: Double, deltaY: Double) {
            panX += deltaX
            panY += deltaY
        }
    })

    private fun entry(): SparkAnimationGraphBlueprintEditorEntry? = SparkAnimationGraphBlueprintEditorSession.get(blueprintName)

    fun visibleCanvasLeftInset(): Int = PANEL_WIDTH

    /** An internal graph returns to its owner and is saved with it, so the MGMC save button is hidden. */
    fun shouldHideMgmcSaveButton(): Boolean = entry()?.returnBlueprintName != null

    /**
     * A save still waiting for the server counts as unsaved even when the blueprint itself is
     * clean.
     */
    fun hasUnsavedChanges(blueprintDirty: Boolean): Boolean = blueprintDirty || saveSession.saveInFlight

    fun mgmcSaveButtonLabel(blueprintDirty: Boolean): String =
        text(if (saveSession.saveInFlight) "saving" else if (blueprintDirty) "save_dirty" else "save")

    fun topBarStatusLabel(): String = status

    fun saveFromMgmcButton(): Boolean = saveFromMgmcButtonWithResult(null)

    /**
     * Sends the graph (sidecar config, blueprint JSON and the drafts of its internal graphs) to the
     * server, or, while a save is in flight, sends it once that one is answered; [onResult] hears
     * whether the server stored it. False when there is nothing to send this way (an internal
     * graph, or no session), so the caller falls back to the MGMC save.
     */
    fun saveFromMgmcButtonWithResult(onResult: Consumer<Boolean>?): Boolean {
        if (entry() == null || shouldHideMgmcSaveButton()) return false
        // The session hears of unsaved edits before the request, so it knows what the save has to
        // cover.
        if (state.isDirty) saveSession.markDirtyImmediate()
        if (!saveSession.requestSave(text("status.saving"))) return false
        // A null callback keeps the earlier waiter. A new callback replaces it, and the earlier
        // one is never told.
        if (onResult != null) pendingResult = onResult
        return true
    }

    private fun sendSave(): Boolean {
        val entry = entry() ?: return false
        PacketDistributor.sendToServer(
            C2SSaveNpcAnimationGraphConfigPayload(
                entityId = entry.entityId,
                blueprintName = entry.blueprintName,
                configJson = entry.config.toString(),
                graphRole = entry.graphRole,
                blueprintJson = currentBlueprintJson(),
                internalBlueprintDraftsJson = SparkAnimationGraphBlueprintEditorSession.encodedBlueprintDraftsForOwner(entry.graphId, entry.blueprintName),
            )
        )
        return true
    }

    /** The MGMC save of the blueprint itself went through. */
    fun onBlueprintSaveConfirmed() {
        // Shows "saved" only when no DBE save is pending, so "saving" is not overwritten.
        if (!saveSession.saveInFlight) status = text("status.saved")
    }

    /** Keeps the graph as edited as the draft of its owner, to be saved with it. */
    fun captureDraftBeforeLeaving() {
        val entry = entry() ?: return
        SparkAnimationGraphBlueprintEditorSession.updateBlueprintDraft(
            entry.blueprintName,
            entry.graphId,
            entry.graphRole,
            entry.config,
            currentBlueprintJson(),
        )
    }

    /** Leaving the main graph unsaved: the server drops the temporary files written for it. */
    fun rollbackTemporaryFilesBeforeLeavingMain() {
        val entry = entry() ?: return
        // Without a graph id there is nothing to roll back.
        val graphId = entry.graphId?.takeIf(String::isNotBlank) ?: return
        // An internal graph lives as its owner's draft, so it has no temporary files of its own.
        if (shouldHideMgmcSaveButton()) return
        PacketDistributor.sendToServer(C2SRollbackNpcAnimationGraphTempFilesPayload(entry.entityId, graphId))
    }

    /**
     * Opens a state machine node's states on the canvas right of the panel (its title in the panel closes it), or
     * shows which blend space a blend space player plays. True when the node was one of these.
     */
    fun openNodeTarget(node: GuiNode): Boolean {
        // Keeps the type id from "sparkcore:" onward, e.g. "x/sparkcore:state_machine" becomes
        // "sparkcore:state_machine". Without "sparkcore:", indexOf gives -1, which is coerced to
        // 0, so the whole id stays.
        val implId = node.typeId.orEmpty().substring(node.typeId.orEmpty().indexOf("sparkcore:").coerceAtLeast(0))
        // Any open machine closes first, even when this node turns out to be neither kind.
        machineNode = null
        machine = null
        target = when (implId) {
            "sparkcore:state_machine" -> {
                // Prefers an object input, copied so the panel's edits reach the node only through
                // machineEdited. A string input is parsed instead. A parse failure gives null,
                // which goes to normalize with the node id.
                val parsed = node.inputValues.get("machine")?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy()
                    ?: runCatching { JsonParser.parseString(input(node, "machine")).asJsonObject }.getOrNull()
                machine = SparkAnimationStateMachineAuthoring.normalize(parsed, node.id)
                machineNode = node
                text("state_machine") to emptyList()
            }
            "sparkcore:blend_space_player" -> text("blend_space") to listOf(input(node, "blend_space_id").ifBlank { text("none") })
            else -> return false
        }
        // Back to the top, where the opened node's rows are.
        scroll = 0
        return true
    }

    private fun stateIds(): List<String> =
        SparkAnimationStateMachineAuthoring.states(machine ?: JsonObject()).mapNotNull { it.takeIf { state -> state.isJsonObject }?.asJsonObject?.get("id")?.asString }

    /** Gives each state its pose graph under this graph and writes the edited machine back into its node, so the graph's save carries it. */
    private fun machineEdited() {
        val node = machineNode ?: return
        SparkAnimationStateMachineAuthoring.ensureStatePoseGraphs(machine ?: return, entry()?.graphId)
        // Written as a copy, so later canvas edits change the node only at the next write-back.
        node.inputValues.add("machine", machine?.deepCopy())
        state.isDirty = true
        // Also marks the save session, so a save already in flight is not taken as covering this
        // edit.
        saveSession.markDirtyImmediate()
    }

    fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val font = Minecraft.getInstance().font
        graphics.fill(0, TOP, PANEL_WIDTH, screen.height, 0xE0181A1F.toInt())
        graphics.fill(PANEL_WIDTH - 1, TOP, PANEL_WIDTH, screen.height, 0xFF3A3F47.toInt())
        graphics.fill(4, TOP + 4, PANEL_WIDTH - 4, TOP + 4 + FIELD_HEIGHT, if (fieldFocused) 0xFF2E333B.toInt() else 0xFF22262C.toInt())
        graphics.drawString(font, query.ifEmpty { text("search") }, 7, TOP + 6, if (query.isEmpty()) 0xFF6F7780.toInt() else 0xFFE6E6E6.toInt(), false)
        // Layout: a title row, one row per line, then 4 pixels. scrollBy counts the same heights.
        var y = TOP + 8 + FIELD_HEIGHT - scroll
        for ((title, lines) in sections()) {
            graphics.drawString(font, title, 6, y, 0xFFE6E6E6.toInt(), false)
            y += ROW_HEIGHT
            lines.forEach { line ->
                graphics.drawString(font, font.plainSubstrByWidth(line, PANEL_WIDTH - 16), 12, y, 0xFF9DA7B3.toInt(), false)
                y += ROW_HEIGHT
            }
            y += 4
        }
        val machine = machine ?: return
        val entryId = machine.get("entry_state_id")?.takeIf { it.isJsonPrimitive }?.asString
        graphics.fill(PANEL_WIDTH + 4, TOP + 4, PANEL_WIDTH + 4 + ENTRY_SIZE, TOP + 4 + ENTRY_SIZE, 0xFF3FA34D.toInt())
        for (id in stateIds()) {
            val (x, y) = SparkAnimationStateMachineAuthoring.position(machine, id)
            // World plus pan gives screen, the inverse of screenToWorld.
            val left = (x + panX).toInt()
            val top = (y + panY).toInt()
            graphics.fill(left, top, left + STATE_WIDTH, top + STATE_HEIGHT, if (id == entryId) 0xFF2F5D3A.toInt() else 0xFF2E333B.toInt())
            graphics.fill(left + STATE_WIDTH - PORT_WIDTH, top, left + STATE_WIDTH, top + STATE_HEIGHT, 0xFF5A6472.toInt())
            graphics.drawString(font, font.plainSubstrByWidth(id, STATE_WIDTH - PORT_WIDTH - 4), left + 3, top + 6, 0xFFE6E6E6.toInt(), false)
        }
    }

    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // With a machine open, the canvas gets the click first. Its button handler also takes the
        // panel's title and "add state" rows.
        if (machine != null && stateGraph.mouseClicked(mouseX, mouseY, button)) return true
        // Any click sets or clears the field focus. Every point from TOP down to the field's
        // bottom edge counts as the field.
        fieldFocused = insidePanel(mouseX, mouseY) && mouseY < TOP + 4 + FIELD_HEIGHT
        if (!insidePanel(mouseX, mouseY)) return false
        // A left-button press in the panel, outside the field, starts scrolling by drag.
        draggingScroll = button == 0 && !fieldFocused
        return true
    }

    fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (machine != null && stateGraph.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true
        if (!draggingScroll) return false
        // Dragging down moves the content down.
        scrollBy(-dragY.toInt())
        return true
    }

    fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (machine != null && stateGraph.mouseReleased(mouseX, mouseY, button)) return true
        val was = draggingScroll
        draggingScroll = false
        return was
    }

    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (!insidePanel(mouseX, mouseY)) return false
        // One wheel notch scrolls one row, 11 pixels.
        scrollBy((-scrollY * ROW_HEIGHT).toInt())
        return true
    }

    /** While the field has the focus it takes the keys: Enter adds the typed parameter, Backspace erases, Escape leaves it. */
    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!fieldFocused) return false
        when (keyCode) {
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> addParameter(query.trim())
            GLFW.GLFW_KEY_BACKSPACE -> query = query.dropLast(1)
            GLFW.GLFW_KEY_ESCAPE -> fieldFocused = false
        }
        // Every key counts as handled while the field has the focus, even keys it ignores.
        return true
    }

    fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        if (!fieldFocused) return false
        query += codePoint
        return true
    }

    /** Adds [name] to the graph's parameters: a standard parameter with its definition, any other as a custom float. */
    private fun addParameter(name: String) {
        val entry = entry() ?: return
        // A config without a parameters object gets one here, even when nothing is added
        // afterwards.
        val parameters = entry.config.getAsJsonObject("parameters") ?: JsonObject().also { entry.config.add("parameters", it) }
        // A blank or existing name adds nothing and keeps the typed text.
        if (name.isBlank() || parameters.has(name)) return
        val definition = AnimationGraphInputParameters.standardParameterObject().get(name) ?: JsonObject().apply {
            addProperty("type", ParameterType.FLOAT.serializedName)
            addProperty("default", 0.0f)
        }
        parameters.add(name, definition)
        // The changed config goes back to the session, which is where sendSave and sections read
        // it.
        SparkAnimationGraphBlueprintEditorSession.updateConfig(blueprintName, entry.config)
        saveSession.markDirtyImmediate()
        query = ""
    }

    /**
     * Takes the stored config when the save covered every edit; edits made while it was in flight
     * stay unsaved, and a save asked for meanwhile goes out now. The caller waiting on the save
     * hears the result once no save follows.
     */
    private fun applySaveResult(ok: Boolean, configJson: String) {
        val handled = saveSession.finishSaveResult(
            ok,
            applySavedConfig = {
                runCatching { JsonParser.parseString(configJson).asJsonObject }.getOrNull()
                    ?.let { SparkAnimationGraphBlueprintEditorSession.updateConfig(blueprintName, it) }
            },
            onSaveFailed = { status = text("status.save_failed") },
        )
        // An unhandled result changes nothing. After a successful result with a follow-up save now
        // in flight, the waiter waits for that follow-up. A failure is reported at once.
        if (!handled || saveSession.saveInFlight && ok) return
        pendingResult?.accept(ok)
        pendingResult = null
    }

    private fun sections(): List<Pair<String, List<String>>> {
        val config = entry()?.config ?: JsonObject()
        val parameters = config.getAsJsonObject("parameters") ?: JsonObject()
        // Grouped as the catalog orders them (Kinematics/..., Animation, Other, Custom), each with its description.
        val groups = AnimationGraphParameterCatalog.sortedNames(parameters, query)
            .groupBy(AnimationGraphParameterCatalog::categoryPath)
            .map { (group, names) ->
                AnimationGraphParameterCatalog.localizedGroupPath(group) to names.map { name ->
                    "$name  ${AnimationGraphParameterCatalog.localizedDescription(name, parameters.get(name)?.takeIf { it.isJsonObject }?.asJsonObject)}"
                }
            }
        val suggestions = AnimationGraphInputParameters.STANDARD_PARAMETERS
            .filter { !parameters.has(it.name) && it.name.contains(query.trim(), ignoreCase = true) }
            .map { "+ ${it.name}  ${AnimationGraphParameterCatalog.localizedStandardDescription(it)}" }
        // A blend space is listed by its name, or by its id when it has no name. Entries that are
        // not objects are skipped.
        val blendSpaces = config.getAsJsonArray("blend_spaces")?.mapNotNull { space ->
            space.takeIf { it.isJsonObject }?.asJsonObject?.let { it.get("name") ?: it.get("id") }?.asString
        }.orEmpty()
        val machineRows = machine?.let { machine ->
            listOf("× " + text("state_machine") to listOf("+ " + text("add_state")) + SparkAnimationStateMachineAuthoring.transitions(machine).mapNotNull { transition ->
                transition.takeIf { it.isJsonObject }?.asJsonObject?.let { "${it.get("from_state_id")?.asString} → ${it.get("to_state_id")?.asString}" }
            })
        }
        // The machine's rows replace the target row. The suggestions section appears only when
        // non-empty, and the blend spaces section always does.
        return (machineRows ?: listOfNotNull(target)) + groups +
            listOfNotNull((text("suggestions") to suggestions).takeIf { suggestions.isNotEmpty() }) +
            listOf(text("blend_spaces") to blendSpaces)
    }

    private fun scrollBy(delta: Int) {
        // Each section is (lines + 1) * 11 + 4 pixels; for example, 3 lines take 48.
        val contentHeight = 8 + FIELD_HEIGHT + sections().sumOf { (it.second.size + 1) * ROW_HEIGHT + 4 }
        // At most the overflow past the visible height. Content that fits cannot scroll.
        scroll = (scroll + delta).coerceIn(0, (contentHeight - (screen.height - TOP)).coerceAtLeast(0))
    }

    private fun insidePanel(mouseX: Double, mouseY: Double): Boolean = mouseX < PANEL_WIDTH && mouseY >= TOP

    private fun currentBlueprintJson(): String = BlueprintIO.serialize(state.nodes, state.connections, state.regions).toString()

    private fun input(node: GuiNode, port: String): String =
        node.inputValues.get(port)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    companion object {
        private const val PANEL_WIDTH = 150
        private const val TOP = 26
        private const val ROW_HEIGHT = 11
        private const val FIELD_HEIGHT = 12
        private const val STATE_WIDTH = 80
        private const val STATE_HEIGHT = 20
        private const val PORT_WIDTH = 8
        private const val ENTRY_SIZE = 12
        private const val ENTRY = "entry"
        // One panel per normalized name. A newer panel for the same name replaces the older one.
        private val live = ConcurrentHashMap<String, SparkAnimationGraphAssetSidebar>()

        /** The panel for a blueprint opened as a Spark animation graph; null for any other blueprint. */
        @JvmStatic
        fun create(screen: Screen, state: BlueprintState, blueprintName: String, blueprintJson: String?): SparkAnimationGraphAssetSidebar? {
            val name = SparkAnimationGraphBlueprintEditorSession.normalizeBlueprintName(blueprintName)
            if (SparkAnimationGraphBlueprintEditorSession.get(name) == null) {
                // A name without a session drops any earlier panel, so later save results for it
                // go nowhere.
                live.remove(name)
                return null
            }
            return SparkAnimationGraphAssetSidebar(screen, state, name).also { live[name] = it }
        }

        /** The server's answer to a save sent from a panel. */
        @JvmStatic
        fun applyServerSaveResult(blueprintName: String, ok: Boolean, configJson: String) {
            // A result for a name with no live panel is dropped.
            live[SparkAnimationGraphBlueprintEditorSession.normalizeBlueprintName(blueprintName)]?.applySaveResult(ok, configJson)
        }

        private fun text(key: String): String =
            Component.translatable("screen.dbe_npc.animation_graph.sidebar.$key").string
    }
}
