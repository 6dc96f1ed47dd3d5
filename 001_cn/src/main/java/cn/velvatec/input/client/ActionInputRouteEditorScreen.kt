/*
 * Holds the routes as a mutable working list that is loaded once from
 * ActionInputRouteRuntime.reload(), and builds every widget from that list and selectedIndex on
 * each init. Buttons that toggle or cycle a value go through update, which rebuilds the widgets.
 * Text fields go through edit, which only replaces the route, so the box being typed in keeps its
 * focus. Save validates against the animation graph action slot ids, writes through
 * ActionInputRouteAssetStorage and reloads the runtime, and nothing is written before that. Mouse,
 * key and character events go to GameplayTagSidebar first, and the sidebar is released on close.
 */
package cn.velvatec.input.client

import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.action.input.ActionInputRouteBinding
import cn.velvatec.action.input.ActionInputRouteRuntime
import cn.velvatec.action.input.ActionInputRouteValidator
import cn.velvatec.action.input.ActionRouteTriggerSource
import cn.velvatec.storage.animation_graph.AnimationGraphActionSlotCatalog
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.tag.client.GameplayTagSidebar
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Editor of the action input routes: the routes are listed on the left, the selected one is edited
 * on the right (enabled, trigger source, input tag or event id, target pack/action/slot, starting
 * section, priority, retrigger), and saving writes the pack's route asset and reloads the runtime.
 */
class ActionInputRouteEditorScreen(private val parent: Screen) :
    Screen(Component.translatable("screen.dbe_npc.input_action_route.title")), InputConfigurationScreen {
    /**
     * The working copy; edits stay here until save.
     */
    private var routes: MutableList<ActionInputRouteBinding> = mutableListOf()
    /**
     * The ids the target slot button cycles through. The list is empty when the slot catalog fails
     * to load.
     */
    private var slotIds: List<String> = emptyList()
    /**
     * A value of -1 means no route is selected, and the right-hand panel is not built.
     */
    private var selectedIndex = -1
    private var listScroll = 0
    /**
     * init runs again on every rebuild and resize. This flag limits loading to the first init, so
     * rebuilds do not overwrite unsaved edits.
     */
    private var loaded = false
    private var status = ""
    private var statusOk = true

    override fun init() {
        super.init()
        if (!loaded) {
            loaded = true
            // Passes showStatus = false because init is already building the widgets, so reload
            // must not rebuild them too.
            reload(showStatus = false)
        }
        val listWidth = listWidth()
        button(text("button.back"), 8, 7, 56) { onClose() }
        button(text("button.add"), 72, 7, 56) { addRoute() }
        button(text("button.save"), 136, 7, 56) { save() }
        button(text("button.reload"), 200, 7, 56) { reload(showStatus = true) }
        // The on-screen row n shows routes[listScroll + n]; for example, with listScroll 3 the
        // second row is route 4.
        routes.drop(listScroll).take(visibleRows()).forEachIndexed { visible, route ->
            val index = listScroll + visible
            val marker = if (index == selectedIndex) "> " else ""
            // A click selects the route and rebuilds, so the "> " marker and the right-hand panel
            // follow the selection.
            button(marker + routeLabel(route), 8, LIST_TOP + visible * ROW_HEIGHT, listWidth) {
                selectedIndex = index
                rebuildWidgets()
            }
        }
        val route = routes.getOrNull(selectedIndex) ?: return
        val x = listWidth + 16
        // The field column takes the rest of the width right of the list but is never narrower
        // than 80.
        val w = (width - x - 8).coerceAtLeast(80)
        var y = LIST_TOP
        button(if (route.enabled) text("value.enabled") else text("value.disabled"), x, y, w) {
            update { it.copy(enabled = !it.enabled) }
        }
        y += ROW_HEIGHT
        // The label key comes from the lowercased enum name. The button flips the source between
        // INPUT and EVENT.
        button(text("source.${route.triggerSource.name.lowercase()}"), x, y, w) {
            update { current ->
                val next = if (current.triggerSource == ActionRouteTriggerSource.INPUT) ActionRouteTriggerSource.EVENT else ActionRouteTriggerSource.INPUT
                current.copy(triggerSource = next)
            }
        }
        y += ROW_HEIGHT
        // Only the field for the current source is shown. The other value stays on the route
        // unchanged.
        if (route.triggerSource == ActionRouteTriggerSource.INPUT) {
            field(text("field.input_tag"), route.inputTag, x, y, w) { value -> edit { it.copy(inputTag = value) } }
        } else {
            field(text("field.event_id"), route.eventId, x, y, w) { value -> edit { it.copy(eventId = value) } }
        }
        y += ROW_HEIGHT
        field(text("field.target_pack"), route.targetPack, x, y, w) { value -> edit { it.copy(targetPack = value) } }
        y += ROW_HEIGHT
        // Goes through retargetAction with the route's current pack rather than a plain copy.
        field(text("field.target_action"), route.targetAction, x, y, w) { value -> edit { it.retargetAction(it.targetPack, value) } }
        y += ROW_HEIGHT
        // The target slot is chosen among the action slots the animation graphs declare, in turn.
        button(text("field.target_slot") + ": " + route.targetSlot.ifBlank { "?" }, x, y, w) {
            // indexOf gives -1 for a slot not in the list, so the next pick is the first slot.
            // With 3 slots, the one at index 2 wraps to index 0. Clicks do nothing while the list
            // is empty.
            if (slotIds.isNotEmpty()) update { it.copy(targetSlot = slotIds[(slotIds.indexOf(it.targetSlot) + 1) % slotIds.size]) }
        }
        y += ROW_HEIGHT
        field(text("field.starting_section"), route.startingSection, x, y, w) { value -> edit { it.copy(startingSection = value) } }
        y += ROW_HEIGHT
        field(text("field.priority"), route.priority.toString(), x, y, w) { value ->
            edit { it.copy(priority = value.trim().toIntOrNull() ?: 0) }
        }
        y += ROW_HEIGHT
        button(if (route.allowRetrigger) text("value.retrigger_on") else text("value.retrigger_off"), x, y, w) {
            update { it.copy(allowRetrigger = !it.allowRetrigger) }
        }
        y += ROW_HEIGHT
        button(text("button.delete"), x, y, w) {
            routes.removeAt(selectedIndex)
            // Keeps the selection on an existing route. Deleting index 2 of 3 selects index 1, and
            // deleting the only route leaves -1.
            selectedIndex = selectedIndex.coerceAtMost(routes.lastIndex)
            rebuildWidgets()
        }
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is drawn before the widgets. The sidebar is drawn last so it lies on top.
        graphics.fill(0, 0, width, height, COLOR_BACKGROUND)
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.drawString(font, title, 264, 12, COLOR_TEXT, false)
        if (routes.isEmpty()) {
            graphics.drawString(font, text("list.empty"), 12, LIST_TOP + 6, COLOR_MUTED, false)
        }
        graphics.drawString(font, status, 10, height - 17, if (statusOk) COLOR_OK else COLOR_ERROR, false)
        GameplayTagSidebar.render(this, graphics, mouseX, mouseY)
    }

    /**
     * The sidebar gets the event first, and the screen only handles it when the sidebar does not
     * consume it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean =
        GameplayTagSidebar.mouseClicked(this, mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button)

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        GameplayTagSidebar.keyPressed(this, keyCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers)

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean =
        GameplayTagSidebar.charTyped(this, codePoint) || super.charTyped(codePoint, modifiers)

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (GameplayTagSidebar.mouseScrolled(this, mouseX, mouseY, scrollY)) return true
        // Right of the list, the default scroll handling applies. The list column scrolls only
        // under the mouse.
        if (mouseX > listWidth() + 8) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        val next = (listScroll - scrollY.toInt()).coerceIn(0, (routes.size - visibleRows()).coerceAtLeast(0))
        if (next != listScroll) {
            listScroll = next
            rebuildWidgets()
        }
        return true
    }

    override fun onClose() {
        GameplayTagSidebar.release(this)
        minecraft?.setScreen(parent)
    }

    private fun reload(showStatus: Boolean) {
        // The slot ids are refreshed with the routes, and a failed catalog load gives an empty
        // list.
        slotIds = AnimationGraphActionSlotCatalog.loadSlotIds().getOrDefault(emptyList())
        ActionInputRouteRuntime.reload()
            .onSuccess {
                routes = it.routes.toMutableList()
                // Keeps the previous selection, clamped into the new list. An empty list leaves
                // nothing selected.
                selectedIndex = if (routes.isEmpty()) -1 else selectedIndex.coerceIn(0, routes.lastIndex)
                if (showStatus) showStatus(text("status.reloaded"), true)
            }
            .onFailure {
                // A failed load empties the working list and always shows its message.
                routes = mutableListOf()
                selectedIndex = -1
                showStatus(it.message ?: text("status.load_failed"), false)
            }
        // Rebuilds only on a reload from the button, because init is already building when it
        // passes false.
        if (showStatus) rebuildWidgets()
    }

    private fun addRoute() {
        routes += ActionInputRouteBinding()
        selectedIndex = routes.lastIndex
        // Scrolls to the end so the new route is on screen; for example, 20 routes with 15 visible
        // rows give listScroll 5.
        listScroll = (routes.size - visibleRows()).coerceAtLeast(0)
        rebuildWidgets()
    }

    /** Writes the routes; a refused or failed write keeps the edits on screen and shows why. */
    private fun save() {
        // This is null when the catalog fails to load, and the validator then gets null.
        val knownSlots = AnimationGraphActionSlotCatalog.loadSlotIds().getOrNull()?.toSet()
        val result = ActionInputRouteAssetStorage(validator = ActionInputRouteValidator(knownSlots))
            .writeAndCommit(ActionInputRouteAsset(routes = routes.toList()))
        val written = result.getOrNull()
        // A thrown failure and a written result whose ok is false are both refusals. The message
        // comes from the exception first, then from the result, then falls back to the generic
        // text.
        if (written == null || !written.ok) {
            showStatus(result.exceptionOrNull()?.message ?: written?.message ?: text("status.save_failed"), false)
            return
        }
        // Reloads the runtime so it picks up the new asset. Its result is not checked, and the
        // working list is not replaced.
        ActionInputRouteRuntime.reload()
        showStatus(text("status.saved"), true)
    }

    /** A change that alters which widgets are shown: the widgets are built again. */
    private fun update(change: (ActionInputRouteBinding) -> ActionInputRouteBinding) {
        edit(change)
        rebuildWidgets()
    }

    /** A typed change: the route is replaced, the text field keeps its focus. */
    private fun edit(change: (ActionInputRouteBinding) -> ActionInputRouteBinding) {
        val route = routes.getOrNull(selectedIndex) ?: return
        routes[selectedIndex] = change(route)
    }

    private fun button(label: String, x: Int, y: Int, w: Int, onPress: () -> Unit) {
        addRenderableWidget(Button.builder(Component.literal(label)) { onPress() }.bounds(x, y, w, 20).build())
    }

    private fun field(hint: String, value: String, x: Int, y: Int, w: Int, responder: (String) -> Unit) {
        addRenderableWidget(
            EditBox(font, x, y, w, 20, Component.literal(hint)).apply {
                setMaxLength(160)
                setValue(value)
                setHint(Component.literal(hint))
                setResponder(responder)
            }
        )
    }

    private fun routeLabel(route: ActionInputRouteBinding): String {
        val trigger = if (route.triggerSource == ActionRouteTriggerSource.INPUT) route.inputTag else route.eventId
        return "${trigger.ifBlank { "?" }} -> ${route.targetAction.ifBlank { "?" }}"
    }

    private fun showStatus(message: String, ok: Boolean) {
        status = message
        statusOk = ok
    }

    /**
     * 38% of the width, held between 120 and width - 220 (never below 120). A width of 640 gives
     * 243, and a width of 300 gives 120.
     */
    private fun listWidth(): Int = (width * 0.38).toInt().coerceIn(120, (width - 220).coerceAtLeast(120))

    /**
     * Rows that fit below the list top above a 26 unit footer, for example (480 - 34 - 26) / 22 =
     * 19, and never fewer than 1.
     */
    private fun visibleRows(): Int = ((height - LIST_TOP - 26) / ROW_HEIGHT).coerceAtLeast(1)

    private fun text(key: String, vararg args: Any?): String = inputUiText("action_route", key, *args)

    private companion object {
        private const val LIST_TOP = 34
        private const val ROW_HEIGHT = 22
        private const val COLOR_BACKGROUND = 0xFF101418.toInt()
        private const val COLOR_TEXT = 0xFFE6E6E6.toInt()
        private const val COLOR_MUTED = 0xFF9DA7B3.toInt()
        private const val COLOR_OK = 0xFF77DD88.toInt()
        private const val COLOR_ERROR = 0xFFFF7777.toInt()
    }
}
