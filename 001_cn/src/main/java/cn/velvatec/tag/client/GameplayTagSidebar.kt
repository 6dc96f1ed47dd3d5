/*
 * Draws a collapsible panel along the right edge of any host `Screen` and handles its input,
 * keeping one `State` per screen in a weak map. It has two modes. In manager mode it browses,
 * creates, copies, renames and deletes tag libraries of a pack, and edits the tags of the current
 * library. In selection mode, started by `openSelection`, row clicks toggle tags and Apply hands
 * the chosen set to a callback. The host must forward `render`, `mouseClicked`, `mouseScrolled`,
 * `keyPressed` and `charTyped`. Each render rebuilds the row and button rectangles that the next
 * click is tested against, so clicks only reach controls drawn in the last frame. Every edit is
 * written through `GameplayTagAssetStorage` and then `GameplayTagRegistry.reloadFromLocalPacks` is
 * called.
 */
package cn.velvatec.tag.client

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.combat.reaction.client.CombatReactionTableManagerScreen
import cn.velvatec.input.client.InputConfigurationScreen
import cn.velvatec.input.client.InputMappingEditorScreen
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.asset.GameplayTagRedirect
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.velvatec.tag.registry.GameplayTagSource
import cn.velvatec.ui.DbeUiI18n
import com.mojang.logging.LogUtils
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import org.slf4j.Logger
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A single shared instance serves every screen; nothing here is per-instance except the entries in
 * `states`.
 */
object GameplayTagSidebar {
    /**
     * Integer rectangle in GUI coordinates used for both drawing and hit-testing. `contains` is
     * half-open: `Rect(10, 0, 5, 5)` contains x = 14.9 but not x = 15.0, so adjacent buttons never
     * both claim a point on their shared edge.
     */
    private data class Rect(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    ) {
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * `selected` is mutated in place by row clicks and keeps insertion order; `onApply` only ever
     * receives a copy of it.
     */
    private data class Selection(
        val title: String,
        val selected: LinkedHashSet<String>,
        val onApply: (Set<String>) -> Unit,
    )

    /**
     * `value` is edited character by character by `charTyped` and `keyPressed`; `kind` picks the
     * branch taken in `applyPrompt`.
     */
    private data class Prompt(
        val kind: PromptKind,
        val title: String,
        var value: String,
    )

    /**
     * `CREATE_TAG` and `CREATE_CHILD` both end in `createTag`; they differ only in the text the
     * prompt starts with.
     */
    private enum class PromptKind {
        CREATE_TAG,
        CREATE_CHILD,
        RENAME_TAG,
        DISPLAY_NAME,
        DESCRIPTION,
        CREATE_LIBRARY,
        COPY_LIBRARY,
        RENAME_LIBRARY,
    }

    /**
     * Everything the sidebar remembers for one screen. `rows` and `buttons` are cleared and
     * refilled on every render and read by `mouseClicked`. The `confirmDelete*` fields hold the id
     * armed by a first delete click. A second click deletes only while the armed id still matches.
     */
    private data class State(
        var expanded: Boolean = false,
        var packId: String = "default",
        var libraryIds: List<String> = emptyList(),
        var libraryId: String? = null,
        var asset: GameplayTagLibraryAsset? = null,
        var selectedTag: String? = null,
        var selection: Selection? = null,
        var query: String = "",
        var searchFocused: Boolean = false,
        var prompt: Prompt? = null,
        var scroll: Int = 0,
        var status: String = "",
        var statusOk: Boolean = true,
        var confirmDeleteTag: String? = null,
        var confirmDeleteLibrary: String? = null,
        val rows: MutableList<Pair<Rect, String>> = mutableListOf(),
        val buttons: MutableMap<String, Rect> = linkedMapOf(),
    )

    /**
     * Keyed weakly by screen, so an entry can disappear once the screen is otherwise unreachable;
     * `release` and `forget` remove it explicitly.
     */
    private val states = WeakHashMap<Screen, State>()

    /**
     * Every label and message goes through the sidebar's own translation key prefix; `args` fill
     * the placeholders of that entry.
     */
    private fun ui(key: String, vararg args: Any?): String =
        DbeUiI18n.text("screen.dbe_npc.gameplay_tag.sidebar.$key", *args)

    /**
     * Reloads the registry first, so `resolve` and `contains` see the packs as they are on disk
     * now. Each requested name is passed through `resolve`, and only names the registry contains
     * are preselected. For example, requesting {a, b} when only `a` is registered preselects {a}
     * and logs `b` as dropped. Search, scroll and any open prompt are reset, and the panel is
     * expanded.
     */
    @JvmStatic
    @JvmOverloads
    fun openSelection(
        screen: Screen,
        title: String,
        selected: Set<String>,
        packId: String = "default",
        onApply: (Set<String>) -> Unit,
    ) {
        /**
         * May already switch the pack and reload if `packId` differs from this screen's previous
         * pack.
         */
        val state = state(screen, packId)
        GameplayTagRegistry.reloadFromLocalPacks()
        state.expanded = true
        state.prompt = null
        state.searchFocused = false
        state.query = ""
        state.scroll = 0
        /**
         * `LinkedHashSet` merges requests that resolve to the same name while keeping the caller's
         * order.
         */
        val requested = selected.asSequence()
            .map(GameplayTagRegistry::resolve)
            .toCollection(LinkedHashSet())
        val registered = requested.asSequence()
            .filter(GameplayTagRegistry::contains)
            .toCollection(LinkedHashSet())
        state.selection = Selection(
            title = title,
            selected = registered,
            onApply = onApply,
        )
        /**
         * The status line starts out as the number of preselected tags.
         */
        state.status = ui("status.selected_count", state.selection?.selected?.size ?: 0)
        state.statusOk = true
        logger.info(
            "[GameplayTag] operation=selection_open pack={} title={} requested={} selected={} dropped={}",
            state.packId,
            title,
            requested.size,
            registered.joinToString(","),
            (requested - registered).joinToString(","),
        )
        /**
         * Refreshes the library list and working asset for the manager view behind the selection.
         */
        reload(state)
    }

    /**
     * Besides dropping the state, clears its selection so the removed state no longer holds the
     * `onApply` callback.
     */
    @JvmStatic
    fun release(screen: Screen) {
        states.remove(screen)?.selection = null
    }

    /**
     * Reads the map directly instead of calling `state()`, so asking never creates state or
     * triggers a reload. The result is 0 unless this screen has state for this same pack and is
     * expanded. For example, a 600-wide screen gives a panel of 250 plus the 18-wide handle, so it
     * returns 268.
     */
    @JvmStatic
    @JvmOverloads
    fun occupiedWidth(screen: Screen, packId: String = "default"): Int {
        states[screen]?.takeIf { it.packId == packId && it.expanded } ?: return 0
        return (panelWidth(screen) + HANDLE_WIDTH).coerceAtMost(screen.width.coerceAtLeast(0))
    }

    @JvmStatic
    @JvmOverloads
    fun render(
        screen: Screen,
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        packId: String = "default",
        displayScale: Double = 1.0,
    ) {
        // 先刷新已有绘制，再把标签栏抬到屏幕内容之上。
        graphics.flush()
        // The pushed pose must be popped in the `finally` below, including on the early return
        // when the panel is collapsed.
        graphics.pose().pushPose()
        graphics.pose().translate(0.0f, 0.0f, SIDEBAR_Z)
        try {
            val state = state(screen, packId)
            // Hit areas are rebuilt from scratch, so a control that is not drawn this frame can't
            // be clicked on the next one.
            state.rows.clear()
            state.buttons.clear()
            // The handle is always drawn. It moves from the screen edge to the panel's left edge
            // when expanded.
            val handle = handleRect(screen, state.expanded)
            drawButton(graphics, handle, if (state.expanded) ">" else "<", mouseX, mouseY)
            state.buttons[BUTTON_TOGGLE] = handle
            if (!state.expanded) return
            val panel = panelRect(screen)
            graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, COLOR_PANEL)
            graphics.fill(panel.x, panel.y, panel.x + 1, panel.y + panel.height, COLOR_BORDER)
            // In selection mode the title embeds the caller's title; otherwise a fixed summary
            // title is used.
            val title = state.selection?.let { ui("title.selection", it.title) }
                ?: ui("title.summary")
            graphics.drawString(mc.font, clip(title, panel.width - 14), panel.x + PAD, panel.y + PAD, COLOR_TEXT, false)
            graphics.drawString(mc.font, ui("pack", state.packId), panel.x + PAD, panel.y + 20, COLOR_MUTED, false)
            // The search box is registered as a button so a click on it can set `searchFocused`.
            val search = Rect(panel.x + PAD, panel.y + 34, panel.width - 14, ROW_HEIGHT)
            state.buttons[BUTTON_SEARCH] = search
            graphics.fill(search.x, search.y, search.x + search.width, search.y + search.height, COLOR_FIELD)
            border(graphics, search, if (state.searchFocused) COLOR_ACTIVE else COLOR_BORDER)
            val searchText = state.query.ifBlank { ui("search") }
            graphics.drawString(
                mc.font,
                clip(searchText, search.width - 8),
                search.x + 4,
                search.y + 5,
                if (state.query.isBlank()) COLOR_MUTED else COLOR_TEXT,
                false,
            )
            // Library and tag controls exist only in manager mode; selection mode shows only Apply
            // and Cancel.
            if (state.selection == null) {
                renderLibraryControls(graphics, state, panel, mouseX, mouseY)
                renderTagActions(screen, graphics, state, panel, mouseX, mouseY)
            } else {
                renderSelectionActions(graphics, state, panel, mouseX, mouseY)
            }
            // Rows are drawn after the action buttons. The prompt buttons are registered last, so
            // they come last in the ordered `buttons` map.
            renderRows(graphics, state, panel, mouseX, mouseY, displayScale)
            renderStatusAndPrompt(graphics, state, panel, mouseX, mouseY)
        } finally {
            graphics.flush()
            graphics.pose().popPose()
        }
    }

    /**
     * Returns true when the sidebar consumed the click, letting the host skip its own handling.
     * Only the left button acts. Other buttons inside the panel are swallowed, and clicks outside
     * the panel return false. All hit-testing uses the rectangles stored by the previous `render`.
     */
    @JvmStatic
    @JvmOverloads
    fun mouseClicked(screen: Screen, mouseX: Double, mouseY: Double, button: Int, packId: String = "default"): Boolean {
        val state = state(screen, packId)
        val handle = state.buttons[BUTTON_TOGGLE]
        if (handle != null && handle.contains(mouseX, mouseY) && button == 0) {
            // Collapsing with a selection open drops the selection without calling `onApply`, the
            // same outcome as Cancel.
            val collapsingSelection = state.expanded && state.selection != null
            if (collapsingSelection) state.selection = null
            state.expanded = !state.expanded
            state.searchFocused = false
            state.prompt = null
            // Expanding re-reads the library list and working asset from storage.
            if (state.expanded) reload(state)
            return true
        }
        if (!state.expanded || !panelRect(screen).contains(mouseX, mouseY)) return false
        if (button != 0) return true
        // While a prompt is open, only its OK and Cancel buttons respond; every other click inside
        // the panel is consumed and ignored.
        if (state.prompt != null) {
            val action = state.buttons.entries.firstOrNull { it.value.contains(mouseX, mouseY) }?.key
            when (action) {
                BUTTON_PROMPT_OK -> applyPrompt(state)
                BUTTON_PROMPT_CANCEL -> state.prompt = null
            }
            return true
        }
        // Takes the first registered rectangle under the pointer, in the order the last render
        // inserted them.
        val clickedAction = state.buttons.entries.firstOrNull { it.value.contains(mouseX, mouseY) }?.key
        // Any click that is not on the matching delete button disarms a pending delete. Deleting
        // therefore needs two consecutive clicks on the same button.
        if (clickedAction != BUTTON_LIBRARY_DELETE) state.confirmDeleteLibrary = null
        if (clickedAction != BUTTON_TAG_DELETE) state.confirmDeleteTag = null
        state.searchFocused = state.buttons[BUTTON_SEARCH]?.contains(mouseX, mouseY) == true
        // Rows are tested before buttons. In selection mode a click toggles membership; in manager
        // mode it makes the row the selected tag.
        state.rows.firstOrNull { it.first.contains(mouseX, mouseY) }?.second?.let { tag ->
            val selection = state.selection
            if (selection != null) {
                // `remove` returns false when the tag was absent, in which case it is added, so
                // one click flips membership.
                if (!selection.selected.remove(tag)) selection.selected.add(tag)
                state.status = if (selection.selected.contains(tag)) {
                    ui("status.selected", tag)
                } else {
                    ui("status.cancelled", tag)
                }
                state.statusOk = true
            } else {
                state.selectedTag = tag
                state.confirmDeleteTag = null
                state.status = tag
                state.statusOk = true
            }
            return true
        }
        when (clickedAction) {
            BUTTON_LIBRARY_PREVIOUS -> cycleLibrary(state, -1)
            BUTTON_LIBRARY_NEXT -> cycleLibrary(state, 1)
            BUTTON_LIBRARY_CREATE -> startPrompt(state, PromptKind.CREATE_LIBRARY, ui("prompt.library_create"), "")
            BUTTON_LIBRARY_COPY -> startPrompt(state, PromptKind.COPY_LIBRARY, ui("prompt.library_copy"), suggestedCopyId(state.libraryId))
            BUTTON_LIBRARY_RENAME -> startPrompt(state, PromptKind.RENAME_LIBRARY, ui("prompt.library_rename"), state.libraryId.orEmpty())
            BUTTON_LIBRARY_DELETE -> deleteLibrary(state)
            BUTTON_TAG_CREATE -> startPrompt(state, PromptKind.CREATE_TAG, ui("prompt.tag_create"), "")
            // A child prompt starts as the selected tag's name followed by a dot, for example
            // "combat." when "combat" is selected.
            BUTTON_TAG_CHILD -> startPrompt(state, PromptKind.CREATE_CHILD, ui("prompt.tag_child"), state.selectedTag?.let { "$it." }.orEmpty())
            BUTTON_TAG_RENAME -> startPrompt(state, PromptKind.RENAME_TAG, ui("prompt.tag_rename"), state.selectedTag.orEmpty())
            BUTTON_TAG_DELETE -> deleteTag(state)
            // The current display name or description is looked up through `selectedDefinition`,
            // so the field starts empty when the search filter hides the selected tag.
            BUTTON_TAG_DISPLAY -> startPrompt(state, PromptKind.DISPLAY_NAME, ui("prompt.display_name"), selectedDefinition(state)?.displayName.orEmpty())
            BUTTON_TAG_DESCRIPTION -> startPrompt(state, PromptKind.DESCRIPTION, ui("prompt.description"), selectedDefinition(state)?.description.orEmpty())
            BUTTON_INPUT_MAPPING -> {
                // The input mapping button is not drawn on an input configuration screen, and this
                // check also keeps a click there from opening the editor.
                if (screen !is InputConfigurationScreen) {
                    mc.setScreen(InputMappingEditorScreen(screen))
                }
            }
            // Replaces the current screen, passing it and the current pack id to the combat
            // reaction manager.
            BUTTON_COMBAT_REACTIONS -> mc.setScreen(CombatReactionTableManagerScreen(screen, state.packId))
            BUTTON_SELECTION_APPLY -> applySelection(state)
            BUTTON_SELECTION_CANCEL -> cancelSelection(state)
            BUTTON_PROMPT_OK -> applyPrompt(state)
            BUTTON_PROMPT_CANCEL -> state.prompt = null
        }
        return true
    }

    /**
     * Only the sign of the wheel delta counts, after truncation to `Int`. A delta of 3.0 moves one
     * row, and 0.5 truncates to 0 and does not move. Scrolling up (positive) lowers `scroll`. The
     * upper bound is applied later in `renderRows`, once the row count is known.
     */
    @JvmStatic
    @JvmOverloads
    fun mouseScrolled(screen: Screen, mouseX: Double, mouseY: Double, scrollY: Double, packId: String = "default"): Boolean {
        val state = state(screen, packId)
        if (!state.expanded || !panelRect(screen).contains(mouseX, mouseY)) return false
        state.scroll = (state.scroll - scrollY.toInt().coerceIn(-1, 1)).coerceAtLeast(0)
        return true
    }

    /**
     * Handled in three layers. An open prompt takes every key. Then, in selection mode with search
     * unfocused, one key cancels the selection. Otherwise keys are handled only when the search
     * box is focused. The specific key codes are listed inline; any code not listed is still
     * consumed by the prompt layer.
     */
    @JvmStatic
    @JvmOverloads
    fun keyPressed(screen: Screen, keyCode: Int, modifiers: Int, packId: String = "default"): Boolean {
        val state = state(screen, packId)
        if (!state.expanded) return false
        // One code closes the prompt, two apply it, one removes the last character, and one pastes
        // the clipboard when Ctrl is held.
        state.prompt?.let { prompt ->
            when (keyCode) {
                256 -> state.prompt = null
                257, 335 -> applyPrompt(state)
                259 -> prompt.value = prompt.value.dropLast(1)
                86 -> if (Screen.hasControlDown()) prompt.value += mc.keyboardHandler.clipboard
            }
            return true
        }
        // Here the same code that closes a prompt cancels the whole selection without calling
        // `onApply`.
        if (state.selection != null && !state.searchFocused && keyCode == 256) {
            cancelSelection(state)
            return true
        }
        if (!state.searchFocused) return false
        when (keyCode) {
            256 -> state.searchFocused = false
            259 -> state.query = state.query.dropLast(1)
            86 -> if (Screen.hasControlDown()) state.query += mc.keyboardHandler.clipboard
        }
        // Any key handled while search is focused resets scroll to the top, including the key that
        // unfocuses search.
        state.scroll = 0
        return true
    }

    /**
     * Control characters return false and are left to `keyPressed`. A printable character goes to
     * an open prompt first, otherwise to a focused search box.
     */
    @JvmStatic
    @JvmOverloads
    fun charTyped(screen: Screen, codePoint: Char, packId: String = "default"): Boolean {
        if (codePoint.isISOControl()) return false
        val state = state(screen, packId)
        state.prompt?.let { prompt ->
            prompt.value += codePoint
            return true
        }
        if (!state.searchFocused) return false
        state.query += codePoint
        state.scroll = 0
        return true
    }

    /**
     * Unlike `release`, removes the state without clearing its selection first.
     */
    @JvmStatic
    fun forget(screen: Screen) {
        states.remove(screen)
    }

    /**
     * Reads `pack_id` from the blueprint's metadata. A missing session, a non-string value or a
     * blank string gives "default"; anything else is normalised by `LocalPackRoots.safePackId`.
     */
    @JvmStatic
    fun packIdForBlueprint(blueprintName: String): String {
        val metadata = MgmcBlueprintEditorSession.get(blueprintName)?.metadata
        val declared = metadata?.get("pack_id") as? String
        return declared?.takeIf(String::isNotBlank)?.let(LocalPackRoots::safePackId) ?: "default"
    }

    /**
     * True only for blueprints whose kind is one of the two listed; an unknown blueprint has a
     * null kind and returns false.
     */
    @JvmStatic
    fun supportsBlueprint(blueprintName: String): Boolean {
        val kind = MgmcBlueprintEditorSession.get(blueprintName)?.kind
        return kind in setOf("state_tree", "action_notify")
    }

    /**
     * Creates state on first use. A change of normalised pack id forgets the current library and
     * reloads. The selected tag, selection and query are kept across the switch.
     */
    private fun state(screen: Screen, packId: String): State {
        val state = states.getOrPut(screen) { State() }
        val normalized = LocalPackRoots.safePackId(packId)
        if (state.packId != normalized) {
            state.packId = normalized
            state.libraryId = null
            reload(state)
        }
        return state
    }

    /**
     * Lists the pack's libraries and keeps the current library if it still exists, otherwise takes
     * the first one, or null when there are none. A pending draft is written and committed as
     * official before the official copy is read, and the registry is then reloaded. Any failure,
     * including the `require`, is caught and shown. In that case `asset` keeps its previous value,
     * while `libraryIds` and `libraryId` may already be updated and scroll is not reset.
     */
    private fun reload(state: State) {
        runCatching {
            val storage = GameplayTagAssetStorage(state.packId)
            state.libraryIds = storage.listIds()
            if (state.libraryId !in state.libraryIds) state.libraryId = state.libraryIds.firstOrNull()
            state.asset = state.libraryId?.let { id ->
                val draft = storage.readDraft(id).getOrThrow()
                if (draft != null) {
                    val commit = storage.writeAndCommit(id, draft).getOrThrow()
                    require(commit.ok) { commit.message.ifBlank { ui("error.draft_save") } }
                    GameplayTagRegistry.reloadFromLocalPacks()
                }
                storage.readOfficial(id).getOrThrow()
            }
            state.scroll = 0
        }.onFailure {
            showStorageError(state, "sidebar_reload", it.message ?: ui("error.library_read"))
        }
    }

    /**
     * Lays out, starting at panel.y + 58: a previous and a next button 18 wide, 20 apart, then a
     * library name field filling the rest. With a 250-wide panel the field is 250 - 14 - 40 = 196
     * wide. The create, copy, rename and delete row sits one row plus 3 px below.
     */
    private fun renderLibraryControls(graphics: GuiGraphics, state: State, panel: Rect, mouseX: Int, mouseY: Int) {
        val y = panel.y + 58
        val previous = Rect(panel.x + PAD, y, 18, ROW_HEIGHT)
        val next = Rect(previous.x + 20, y, 18, ROW_HEIGHT)
        val selector = Rect(next.x + 20, y, panel.width - 14 - 40, ROW_HEIGHT)
        state.buttons[BUTTON_LIBRARY_PREVIOUS] = previous
        state.buttons[BUTTON_LIBRARY_NEXT] = next
        drawButton(graphics, previous, "<", mouseX, mouseY)
        drawButton(graphics, next, ">", mouseX, mouseY)
        graphics.fill(selector.x, selector.y, selector.x + selector.width, selector.y + selector.height, COLOR_FIELD)
        border(graphics, selector, COLOR_BORDER)
        graphics.drawString(
            mc.font,
            clip(state.libraryId ?: ui("file.none"), selector.width - 8),
            selector.x + 4,
            selector.y + 5,
            COLOR_TEXT,
            false,
        )
        // The delete label changes to its confirm text while the armed library id equals the
        // current one.
        buttonRow(graphics, state, panel.x + PAD, y + ROW_HEIGHT + 3, panel.width - 14, listOf(
            BUTTON_LIBRARY_CREATE to ui("button.library_create"),
            BUTTON_LIBRARY_COPY to ui("button.library_copy"),
            BUTTON_LIBRARY_RENAME to ui("button.library_rename"),
            BUTTON_LIBRARY_DELETE to if (state.confirmDeleteLibrary == state.libraryId) ui("button.library_delete_confirm") else ui("button.library_delete"),
        ), mouseX, mouseY)
    }

    /**
     * Right-hand column of tag buttons, each 92 wide on a 21-px pitch (18 high plus a 3-px gap)
     * starting at panel.y + 104. The input mapping button uses slot 7 and the combat reaction
     * button slot 8, leaving slot 6 empty. With panel.y = 26 they sit at y = 277 and y = 298. On
     * an input configuration screen the input mapping slot stays empty and combat keeps its
     * position.
     */
    private fun renderTagActions(screen: Screen, graphics: GuiGraphics, state: State, panel: Rect, mouseX: Int, mouseY: Int) {
        val x = panel.x + panel.width - PAD - TAG_ACTION_WIDTH
        val actions = listOf(
            BUTTON_TAG_CREATE to ui("button.tag_create"),
            BUTTON_TAG_CHILD to ui("button.tag_child"),
            BUTTON_TAG_RENAME to ui("button.tag_rename"),
            BUTTON_TAG_DELETE to if (state.confirmDeleteTag == state.selectedTag) ui("button.tag_delete_confirm") else ui("button.tag_delete"),
            BUTTON_TAG_DISPLAY to ui("button.tag_display"),
            BUTTON_TAG_DESCRIPTION to ui("button.tag_description"),
        )
        actions.forEachIndexed { index, (id, label) ->
            val rect = Rect(x, panel.y + 104 + index * 21, TAG_ACTION_WIDTH, ROW_HEIGHT)
            state.buttons[id] = rect
            drawButton(graphics, rect, label, mouseX, mouseY)
        }
        if (screen !is InputConfigurationScreen) {
            val inputMapping = Rect(
                x,
                panel.y + 104 + (actions.size + 1) * 21,
                TAG_ACTION_WIDTH,
                ROW_HEIGHT,
            )
            state.buttons[BUTTON_INPUT_MAPPING] = inputMapping
            drawButton(graphics, inputMapping, ui("button.input_mapping"), mouseX, mouseY)
        }
        val combatReactions = Rect(
            x,
            panel.y + 104 + (actions.size + 2) * 21,
            TAG_ACTION_WIDTH,
            ROW_HEIGHT,
        )
        state.buttons[BUTTON_COMBAT_REACTIONS] = combatReactions
        drawButton(graphics, combatReactions, ui("button.combat_reactions"), mouseX, mouseY)
    }

    /**
     * Apply and Cancel span the full width at panel.y + 102, just above `SELECTION_LIST_TOP`.
     */
    private fun renderSelectionActions(graphics: GuiGraphics, state: State, panel: Rect, mouseX: Int, mouseY: Int) {
        buttonRow(graphics, state, panel.x + PAD, panel.y + 102, panel.width - 14, listOf(
            BUTTON_SELECTION_APPLY to ui("button.selection_apply"),
            BUTTON_SELECTION_CANCEL to ui("button.cancel"),
        ), mouseX, mouseY)
    }

    /**
     * The list starts lower in selection mode. At the bottom it leaves 34 px for the status line,
     * or 78 when the prompt field and its buttons are also shown. In manager mode it also gives up
     * 96 px on the right for the tag column. For example, a 214-high panel in manager mode gets a
     * list from +104 to +180: 76 px, which fits 4 rows. Every drawn row is recorded in
     * `state.rows` for the next click.
     */
    private fun renderRows(
        graphics: GuiGraphics,
        state: State,
        panel: Rect,
        mouseX: Int,
        mouseY: Int,
        displayScale: Double,
    ) {
        val selectionMode = state.selection != null
        val top = panel.y + if (selectionMode) SELECTION_LIST_TOP else MANAGER_LIST_TOP
        val bottom = panel.y + panel.height - if (state.prompt == null) 34 else 78
        val reservedRight = if (selectionMode) 0 else TAG_ACTION_WIDTH + TAG_ACTION_GAP
        val listRect = Rect(
            panel.x + PAD,
            top,
            panel.width - 14 - reservedRight,
            (bottom - top).coerceAtLeast(0),
        )
        graphics.fill(listRect.x, listRect.y, listRect.x + listRect.width, listRect.y + listRect.height, COLOR_LIST)
        border(graphics, listRect, COLOR_BORDER)
        val definitions = if (state.selection == null) visibleDefinitions(state) else selectableDefinitions(state)
        // At least one row is assumed visible, even when the list has collapsed to zero height.
        val rowsVisible = (listRect.height / ROW_HEIGHT).coerceAtLeast(1)
        // Clamps scroll so the last page is full. With 10 definitions and 4 visible rows, scroll
        // stays within 0..6.
        state.scroll = state.scroll.coerceIn(0, (definitions.size - rowsVisible).coerceAtLeast(0))
        // 裁剪区域按显示缩放换算。
        graphics.enableScissor(
            scissorStart(listRect.x, displayScale),
            scissorStart(listRect.y, displayScale),
            scissorEnd(listRect.x + listRect.width, displayScale),
            scissorEnd(listRect.y + listRect.height, displayScale),
        )
        // Row positions use the index within the visible slice, so the first shown row always sits
        // at the list top whatever the scroll.
        definitions.drop(state.scroll).take(rowsVisible).forEachIndexed { index, definition ->
            val row = Rect(listRect.x + 1, listRect.y + index * ROW_HEIGHT + 1, listRect.width - 2, ROW_HEIGHT)
            // In selection mode, "active" means the tag is in the selected set; in manager mode it
            // means the row is the selected tag.
            val active = state.selection?.selected?.contains(definition.name) ?: (definition.name == state.selectedTag)
            if (active || row.contains(mouseX.toDouble(), mouseY.toDouble())) {
                graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, if (active) COLOR_SELECTED else COLOR_HOVER)
            }
            val depth = definition.name.count { it == '.' }
            // Indents 7 px per dot in the name, capped at 42. For example, "a.b.c" has depth 2 and
            // is indented 14 px.
            val indent = (depth * 7).coerceAtMost(42)
            val prefix = if (state.selection != null) "[${if (active) "x" else " "}] " else ""
            graphics.drawString(mc.font, clip(prefix + definition.name, row.width - indent - 8), row.x + 4 + indent, row.y + 5, COLOR_TEXT, false)
            state.rows.add(row to definition.name)
        }
        graphics.disableScissor()
    }

    /**
     * The status line shows the prompt title when a prompt is open. Otherwise it shows the status,
     * falling back to the selected tag name, or to the visible tag count when nothing is selected.
     * Its colour comes from `statusOk` in all cases. The prompt field sits 64 px above the panel
     * bottom, with OK and Cancel below it.
     */
    private fun renderStatusAndPrompt(graphics: GuiGraphics, state: State, panel: Rect, mouseX: Int, mouseY: Int) {
        val status = state.prompt?.title ?: state.selectedTag?.let { state.status.ifBlank { it } }
            ?: state.status.ifBlank { ui("status.count", visibleDefinitions(state).size) }
        graphics.drawString(mc.font, clip(status, panel.width - 14), panel.x + PAD, panel.y + panel.height - 22, if (state.statusOk) COLOR_MUTED else COLOR_ERROR, false)
        val prompt = state.prompt ?: return
        val field = Rect(panel.x + PAD, panel.y + panel.height - 64, panel.width - 14, ROW_HEIGHT)
        graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, COLOR_FIELD)
        border(graphics, field, COLOR_ACTIVE)
        graphics.drawString(mc.font, clip(prompt.value, field.width - 8), field.x + 4, field.y + 5, COLOR_TEXT, false)
        // Splits the field width around a 3-px gap, with Cancel taking the remainder. A 236-wide
        // field gives OK 116 and Cancel 117.
        val ok = Rect(field.x, field.y + ROW_HEIGHT + 3, (field.width - 3) / 2, ROW_HEIGHT)
        val cancel = Rect(ok.x + ok.width + 3, ok.y, field.width - ok.width - 3, ROW_HEIGHT)
        state.buttons[BUTTON_PROMPT_OK] = ok
        state.buttons[BUTTON_PROMPT_CANCEL] = cancel
        drawButton(graphics, ok, ui("button.confirm"), mouseX, mouseY)
        drawButton(graphics, cancel, ui("button.cancel"), mouseX, mouseY)
    }

    /**
     * Merges the registry with the working asset, and the working asset's tags replace registry
     * entries of the same name. A registry tag whose only source is the current library is kept
     * only if the working asset still has it. So a tag removed from the working asset disappears
     * here even while the registry still lists it. The result is then filtered by the query,
     * case-insensitively, on name, display name or description, and sorted by name.
     */
    private fun visibleDefinitions(state: State): List<GameplayTagDefinition> {
        val source = state.libraryId?.let { GameplayTagSource(state.packId, it) }
        val editingTags = state.asset?.tags.orEmpty().associateBy { it.name }
        val map = linkedMapOf<String, GameplayTagDefinition>()
        GameplayTagRegistry.all().forEach { tag ->
            if (source == null || (tag.sources - source).isNotEmpty() || editingTags.containsKey(tag.definition.name) || !tag.sources.contains(source)) {
                map[tag.definition.name] = tag.definition
            }
        }
        editingTags.forEach { (name, definition) -> map[name] = definition }
        val query = state.query.trim()
        return map.values
            .filter { query.isBlank() || it.name.contains(query, true) || it.displayName.contains(query, true) || it.description.contains(query, true) }
            .sortedBy { it.name }
    }

    /**
     * Selection mode lists only what the registry holds, without overlaying the working asset,
     * using the same query match and name ordering.
     */
    private fun selectableDefinitions(state: State): List<GameplayTagDefinition> {
        val query = state.query.trim()
        return GameplayTagRegistry.all().asSequence()
            .map { it.definition }
            .filter { query.isBlank() || it.name.contains(query, true) || it.displayName.contains(query, true) || it.description.contains(query, true) }
            .sortedBy { it.name }
            .toList()
    }

    /**
     * Clears the selection and collapses before calling `onApply`, so a callback that opens a new
     * selection on the same screen is not undone afterwards. The callback receives a copy of the
     * set, not the live one.
     */
    private fun applySelection(state: State) {
        val selection = state.selection ?: return
        logger.info(
            "[GameplayTag] operation=selection_apply pack={} title={} count={} tags={}",
            state.packId,
            selection.title,
            selection.selected.size,
            selection.selected.sorted().joinToString(","),
        )
        state.selection = null
        state.expanded = false
        selection.onApply(selection.selected.toSet())
    }

    /**
     * Ends selection mode without calling `onApply`.
     */
    private fun cancelSelection(state: State) {
        state.selection = null
        state.expanded = false
    }

    /**
     * Steps through the library ids with wrap-around. From index 0 of three ids, a delta of -1
     * gives (-1).mod(3) = 2. An id missing from the list counts as index 0. The selected tag and
     * both delete arms are cleared before reloading.
     */
    private fun cycleLibrary(state: State, delta: Int) {
        if (state.libraryIds.isEmpty()) return
        val current = state.libraryIds.indexOf(state.libraryId).coerceAtLeast(0)
        state.libraryId = state.libraryIds[(current + delta).mod(state.libraryIds.size)]
        state.selectedTag = null
        state.confirmDeleteLibrary = null
        state.confirmDeleteTag = null
        reload(state)
    }

    /**
     * Every prompt except create library and copy library needs a current library. When none
     * exists, create tag falls back to an in-memory empty library named "default", which is stored
     * only when the tag is written. Other prompts show an error and do not open.
     */
    private fun startPrompt(state: State, kind: PromptKind, title: String, initial: String) {
        if (kind !in setOf(PromptKind.CREATE_LIBRARY, PromptKind.COPY_LIBRARY) && state.libraryId == null) {
            if (kind == PromptKind.CREATE_TAG) {
                state.libraryId = "default"
                state.asset = GameplayTagLibraryAsset(id = "default")
            } else {
                showError(state, ui("error.library_required")); return
            }
        }
        state.searchFocused = false
        state.prompt = Prompt(kind, title, initial)
    }

    /**
     * The prompt closes after any outcome, including a failed check, so the typed text is not
     * kept.
     */
    private fun applyPrompt(state: State) {
        val prompt = state.prompt ?: return
        when (prompt.kind) {
            PromptKind.CREATE_LIBRARY -> createLibrary(state, prompt.value)
            PromptKind.COPY_LIBRARY -> copyLibrary(state, prompt.value)
            PromptKind.RENAME_LIBRARY -> renameLibrary(state, prompt.value)
            PromptKind.CREATE_TAG, PromptKind.CREATE_CHILD -> createTag(state, prompt.value)
            PromptKind.RENAME_TAG -> renameTag(state, prompt.value)
            // Display name and description are trimmed before being stored.
            PromptKind.DISPLAY_NAME -> updateSelected(state) { it.copy(displayName = prompt.value.trim()) }
            PromptKind.DESCRIPTION -> updateSelected(state) { it.copy(description = prompt.value.trim()) }
        }
        state.prompt = null
    }

    /**
     * The id is normalised by `cleanLibraryId`; blank ids and ids already listed are rejected. An
     * empty library is written and committed. Success needs both a successful `Result` and `ok ==
     * true`. The error text prefers the exception message, then the storage message, then a
     * generic one.
     */
    private fun createLibrary(state: State, rawId: String) {
        val id = cleanLibraryId(rawId)
        if (id.isBlank() || id in state.libraryIds) {
            showError(state, ui("error.library_id_invalid"))
            return
        }
        val asset = GameplayTagLibraryAsset(id = id)
        val result = GameplayTagAssetStorage(state.packId).writeAndCommit(id, asset)
        val success = result.getOrNull()?.ok == true
        if (!result.isFailure && success) {
            state.libraryId = id
            state.asset = asset
            GameplayTagRegistry.reloadFromLocalPacks()
            // After a successful write, the registry is reloaded and `reload` re-reads the library
            // list so the new id appears in `libraryIds`.
            reload(state)
            logSuccess(state, "create_library")
            showOk(state, ui("status.library_created", id))
        } else {
            showStorageError(
                state,
                "create_library",
                result.exceptionOrNull()?.message
                    ?: result.getOrNull()?.message
                    ?: ui("error.library_create"),
            )
        }
    }

    /**
     * Copies the current library under a new id and switches to the copy. The copy is read back by
     * `reload`, not built in memory.
     */
    private fun copyLibrary(state: State, rawId: String) {
        val source = state.libraryId ?: run { showError(state, ui("error.library_copy_source")); return }
        val id = cleanLibraryId(rawId)
        if (id.isBlank() || id in state.libraryIds) {
            showError(state, ui("error.library_id_invalid"))
            return
        }
        val result = GameplayTagAssetStorage(state.packId).copyAndCommit(source, id)
        val success = result.getOrNull()?.ok == true
        if (!result.isFailure && success) {
            state.libraryId = id
            GameplayTagRegistry.reloadFromLocalPacks()
            reload(state)
            logSuccess(state, "copy_library", "source=$source")
            showOk(state, ui("status.library_copied", id))
        } else {
            showStorageError(
                state,
                "copy_library",
                result.exceptionOrNull()?.message
                    ?: result.getOrNull()?.message
                    ?: ui("error.library_copy"),
            )
        }
    }

    private fun renameLibrary(state: State, rawId: String) {
        val source = state.libraryId ?: run { showError(state, ui("error.library_rename_source")); return }
        val id = cleanLibraryId(rawId)
        // `&&` binds tighter than `||`. The check rejects a blank id, or a different id that is
        // already taken. Keeping the same id passes and then returns on the next line without a
        // message.
        if (id.isBlank() || id != source && id in state.libraryIds) {
            showError(state, ui("error.library_id_invalid"))
            return
        }
        if (id == source) return
        val result = GameplayTagAssetStorage(state.packId).renameAndCommit(source, id)
        val success = result.getOrNull()?.ok == true
        if (!result.isFailure && success) {
            state.libraryId = id
            GameplayTagRegistry.reloadFromLocalPacks()
            reload(state)
            logSuccess(state, "rename_library", "source=$source")
            showOk(state, ui("status.library_renamed", id))
        } else {
            showStorageError(
                state,
                "rename_library",
                result.exceptionOrNull()?.message
                    ?: result.getOrNull()?.message
                    ?: ui("error.library_rename"),
            )
        }
    }

    /**
     * A first click arms the current library id and shows the confirmation text in error colour. A
     * second click while it is still armed deletes it. The call is wrapped in `runCatching`
     * because a thrown exception must also end up as a status message. After success the library
     * id is cleared, so `reload` falls back to the first remaining library.
     */
    private fun deleteLibrary(state: State) {
        val id = state.libraryId ?: run { showError(state, ui("error.library_delete_source")); return }
        if (state.confirmDeleteLibrary != id) {
            state.confirmDeleteLibrary = id
            showError(state, ui("error.library_delete_confirm"))
            return
        }
        val result = runCatching {
            GameplayTagAssetStorage(state.packId).deleteAndCommit(id)
        }
        result.onSuccess { storageResult ->
            if (storageResult.ok) {
                logSuccess(state, "delete_library")
                state.confirmDeleteLibrary = null
                state.libraryId = null
                GameplayTagRegistry.reloadFromLocalPacks()
                reload(state)
                showOk(state, ui("status.library_deleted", id))
            } else {
                showStorageError(state, "delete_library", storageResult.message.ifBlank { ui("error.library_delete") })
            }
        }.onFailure {
            showStorageError(state, "delete_library", it.message ?: ui("error.library_delete"))
        }
    }

    /**
     * Cleaning and validity are delegated to `GameplayTagNameRules`. The duplicate check is
     * case-insensitive and covers only the working library, not the registry. The new definition
     * is appended with only its name set and becomes the selected tag once written.
     */
    private fun createTag(state: State, rawName: String) {
        val name = GameplayTagNameRules.clean(rawName)
        if (!GameplayTagNameRules.isValid(name)) {
            showError(state, ui("error.tag_invalid")); return
        }
        val asset = workingAsset(state)
        if (asset.tags.any { it.name.equals(name, true) }) {
            showError(state, ui("error.tag_exists")); return
        }
        if (writeWorkingAsset(state, asset.copy(tags = asset.tags + GameplayTagDefinition(name)))) {
            state.selectedTag = name
            logSuccess(state, "create_tag", "tag=$name")
        }
    }

    /**
     * The old tag must belong to the working library. The new name may differ from the old one
     * only in case. Redirects are rewritten: any redirect from the old or new name is dropped, old
     * → new is added, and redirects that targeted the old name now target the new one. For
     * example, with x → a and a renamed to b, the result is x → b plus a → b.
     */
    private fun renameTag(state: State, rawName: String) {
        val oldName = state.selectedTag ?: run { showError(state, ui("error.tag_required")); return }
        val newName = GameplayTagNameRules.clean(rawName)
        if (!GameplayTagNameRules.isValid(newName)) {
            showError(state, ui("error.tag_invalid")); return
        }
        val asset = workingAsset(state)
        if (asset.tags.none { it.name == oldName }) {
            showError(state, ui("error.tag_wrong_library")); return
        }
        if (asset.tags.any { it.name.equals(newName, true) && it.name != oldName }) {
            showError(state, ui("error.tag_exists")); return
        }
        val renamed = asset.copy(
            tags = asset.tags.map { if (it.name == oldName) it.copy(name = newName) else it },
            redirects = asset.redirects
                .filterNot { it.from == oldName || it.from == newName }
                .plus(GameplayTagRedirect(oldName, newName))
                .map { if (it.to == oldName) it.copy(to = newName) else it },
        )
        if (writeWorkingAsset(state, renamed)) {
            state.selectedTag = newName
            logSuccess(state, "rename_tag", "tag=$oldName->$newName")
        }
    }

    /**
     * Checks that the tag belongs to this library before arming, so a tag from another source
     * can't be armed. Deleting also drops every redirect from or to the tag.
     */
    private fun deleteTag(state: State) {
        val name = state.selectedTag ?: run { showError(state, ui("error.tag_required")); return }
        val asset = workingAsset(state)
        if (asset.tags.none { it.name == name }) {
            showError(state, ui("error.tag_wrong_library")); return
        }
        if (state.confirmDeleteTag != name) {
            state.confirmDeleteTag = name
            showError(state, ui("error.tag_delete_confirm")); return
        }
        if (writeWorkingAsset(
                state,
                asset.copy(
                    tags = asset.tags.filterNot { it.name == name },
                    redirects = asset.redirects.filterNot { it.from == name || it.to == name },
                ),
            )
        ) {
            state.selectedTag = null
            state.confirmDeleteTag = null
            logSuccess(state, "delete_tag", "tag=$name")
        }
    }

    /**
     * Applies `transform` to the selected tag within the working library and writes the whole
     * asset back.
     */
    private fun updateSelected(state: State, transform: (GameplayTagDefinition) -> GameplayTagDefinition) {
        val name = state.selectedTag ?: run { showError(state, ui("error.tag_required")); return }
        val asset = workingAsset(state)
        if (asset.tags.none { it.name == name }) {
            showError(state, ui("error.tag_wrong_library")); return
        }
        writeWorkingAsset(state, asset.copy(tags = asset.tags.map { if (it.name == name) transform(it) else it }))
    }

    /**
     * Forces the asset's id to the current library id before writing. On failure `state.asset` is
     * left as it was, so the list still shows the last stored version. On success it replaces the
     * working asset, disarms tag delete and reloads the registry. Callers use the returned flag to
     * decide whether to update `selectedTag`.
     */
    private fun writeWorkingAsset(state: State, asset: GameplayTagLibraryAsset): Boolean {
        val id = state.libraryId ?: run { showError(state, ui("error.library_required")); return false }
        val result = GameplayTagAssetStorage(state.packId)
            .writeAndCommit(id, asset.copy(id = id))
        if (result.isFailure || result.getOrNull()?.ok != true) {
            showStorageError(
                state,
                "write_and_commit",
                result.exceptionOrNull()?.message
                    ?: result.getOrNull()?.message
                    ?: ui("error.tag_save"),
            )
            return false
        }
        state.asset = asset.copy(id = id)
        state.confirmDeleteTag = null
        GameplayTagRegistry.reloadFromLocalPacks()
        showOk(state, ui("status.tag_saved"))
        return true
    }

    /**
     * Has side effects. With no library it selects an in-memory "default" library. With no loaded
     * asset it stores an empty one under the current id.
     */
    private fun workingAsset(state: State): GameplayTagLibraryAsset {
        val id = state.libraryId ?: "default".also {
            state.libraryId = it
            state.asset = GameplayTagLibraryAsset(id = it)
        }
        return state.asset ?: GameplayTagLibraryAsset(id = id).also { state.asset = it }
    }

    /**
     * Searches `visibleDefinitions`, so the current query filter applies. A selected tag hidden by
     * the search returns null.
     */
    private fun selectedDefinition(state: State): GameplayTagDefinition? {
        val name = state.selectedTag ?: return null
        return visibleDefinitions(state).firstOrNull { it.name == name }
    }

    /**
     * Turns backslashes into slashes, then trims slashes and then whitespace from both ends. For
     * example, "\lib\x\" becomes "lib/x".
     */
    private fun cleanLibraryId(raw: String): String =
        raw.replace('\\', '/').trim('/').trim()

    /**
     * For example, "weapons" suggests "weapons_copy"; with no library the suggestion is empty.
     */
    private fun suggestedCopyId(id: String?): String = id?.let { "${it}_copy" }.orEmpty()

    private fun showOk(state: State, message: String) {
        state.status = message
        state.statusOk = true
    }

    /**
     * The same status field serves errors and delete confirmations; only `statusOk` changes the
     * colour.
     */
    private fun showError(state: State, message: String) {
        state.status = message
        state.statusOk = false
    }

    /**
     * Logs a warning with the operation, pack and library, then shows the message in the status
     * line.
     */
    private fun showStorageError(state: State, operation: String, message: String) {
        logger.warn(
            "[GameplayTag] operation_failed={} pack={} library={} reason={}",
            operation,
            state.packId,
            state.libraryId.orEmpty(),
            message,
        )
        showError(state, message)
    }

    /**
     * Library ids are logged as empty text when no library is selected.
     */
    private fun logSuccess(state: State, operation: String, detail: String = "") {
        logger.info(
            "[GameplayTag] operation={} pack={} library={} detail={}",
            operation,
            state.packId,
            state.libraryId.orEmpty(),
            detail,
        )
    }

    /**
     * Right-aligned and running from `TOP` to the bottom of the screen. Its x and height never go
     * below 0.
     */
    private fun panelRect(screen: Screen): Rect {
        val width = panelWidth(screen)
        return Rect((screen.width - width).coerceAtLeast(0), TOP, width, (screen.height - TOP).coerceAtLeast(0))
    }

    /**
     * When expanded, the handle sits just left of the panel; when collapsed, it sits at the right
     * edge. It is 36 high and vertically centred, but never above `TOP`. A 240-high screen puts it
     * at y = 102.
     */
    private fun handleRect(screen: Screen, expanded: Boolean): Rect {
        val x = if (expanded) (screen.width - panelWidth(screen) - HANDLE_WIDTH).coerceAtLeast(0) else (screen.width - HANDLE_WIDTH).coerceAtLeast(0)
        return Rect(x, (screen.height / 2 - 18).coerceAtLeast(TOP), HANDLE_WIDTH, 36)
    }

    /**
     * The panel is at most 250 wide and tries to leave 320 px for the screen, but never drops
     * below 160 unless the screen itself is narrower. Width 400 gives min(250, max(80, 160)) =
     * 160; width 100 gives 160 capped to 100.
     */
    private fun panelWidth(screen: Screen): Int {
        val availableScreenWidth = (screen.width - MIN_REMAINING_SCREEN_WIDTH).coerceAtLeast(MIN_PANEL_WIDTH)
        return minOf(PANEL_WIDTH, availableScreenWidth).coerceAtMost(screen.width.coerceAtLeast(0))
    }

    /**
     * Splits `width` into equal buttons with 3-px gaps, and the last button takes the rounding
     * remainder. For example, 236 px and 4 entries give 56-wide buttons at a 59 pitch, with the
     * last one 59 wide.
     */
    private fun buttonRow(
        graphics: GuiGraphics,
        state: State,
        x: Int,
        y: Int,
        width: Int,
        entries: List<Pair<String, String>>,
        mouseX: Int,
        mouseY: Int,
    ) {
        val gap = 3
        val itemWidth = (width - gap * (entries.size - 1)) / entries.size
        entries.forEachIndexed { index, (id, label) ->
            val rect = Rect(x + index * (itemWidth + gap), y, if (index == entries.lastIndex) width - index * (itemWidth + gap) else itemWidth, ROW_HEIGHT)
            state.buttons[id] = rect
            drawButton(graphics, rect, label, mouseX, mouseY)
        }
    }

    /**
     * Hover is judged against this frame's mouse position. The label is clipped to the width minus
     * 6, then centred.
     */
    private fun drawButton(graphics: GuiGraphics, rect: Rect, label: String, mouseX: Int, mouseY: Int) {
        val hover = rect.contains(mouseX.toDouble(), mouseY.toDouble())
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, if (hover) COLOR_HOVER else COLOR_BUTTON)
        border(graphics, rect, if (hover) COLOR_ACTIVE else COLOR_BORDER)
        val text = clip(label, rect.width - 6)
        graphics.drawString(mc.font, text, rect.x + (rect.width - mc.font.width(text)) / 2, rect.y + 5, COLOR_TEXT, false)
    }

    /**
     * Draws a 1-px outline inside the rectangle's bounds, so the border never extends past it.
     */
    private fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + 1, color)
        graphics.fill(rect.x, rect.y + rect.height - 1, rect.x + rect.width, rect.y + rect.height, color)
        graphics.fill(rect.x, rect.y, rect.x + 1, rect.y + rect.height, color)
        graphics.fill(rect.x + rect.width - 1, rect.y, rect.x + rect.width, rect.y + rect.height, color)
    }

    /**
     * Cuts the text to what fits in `width` pixels of the current font; a negative width is
     * treated as 0.
     */
    private fun clip(text: String, width: Int): String = mc.font.plainSubstrByWidth(text, width.coerceAtLeast(0))

    /**
     * The scale is clamped to 0.5..1. The start edge is rounded down and the end edge up, so the
     * clip box rounds outward. For example, 75 at scale 0.75 gives 56.25: a start of 56 and an end
     * of 57.
     */
    private fun scissorStart(value: Int, displayScale: Double): Int =
        floor(value * displayScale.coerceIn(MIN_DISPLAY_SCALE, 1.0)).toInt()

    private fun scissorEnd(value: Int, displayScale: Double): Int =
        ceil(value * displayScale.coerceIn(MIN_DISPLAY_SCALE, 1.0)).toInt()

    /**
     * Fetched on every access rather than stored when the object is created.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    private val logger: Logger = LogUtils.getLogger()

    /**
     * Upper limit of the panel width; `panelWidth` may return less.
     */
    private const val PANEL_WIDTH = 250
    /**
     * Floor of the panel width, which the screen's own width can still reduce.
     */
    private const val MIN_PANEL_WIDTH = 160
    // 面板展开后至少留给屏幕本身的宽度。
    private const val MIN_REMAINING_SCREEN_WIDTH = 320
    private const val HANDLE_WIDTH = 18
    /**
     * The panel and handle start this many pixels below the top of the screen.
     */
    private const val TOP = 26
    private const val PAD = 7
    /**
     * Height shared by list rows, buttons, the search box and the prompt field; it also sets how
     * many rows fit in the list.
     */
    private const val ROW_HEIGHT = 18
    /**
     * Lower bound applied to `displayScale` before scaling the list clip rectangle.
     */
    private const val MIN_DISPLAY_SCALE = 0.5
    // 标签栏的 z 偏移，使其绘制在屏幕内容之上。
    private const val SIDEBAR_Z = 300.0f

    /**
     * Packed ARGB colours. The literals exceed `Int` range as written and are converted with
     * `toInt()`.
     */
    private const val COLOR_PANEL = 0xF51B1D21.toInt()
    private const val COLOR_LIST = 0xFF14161A.toInt()
    private const val COLOR_FIELD = 0xFF111318.toInt()
    private const val COLOR_BUTTON = 0xFF2A2D33.toInt()
    private const val COLOR_HOVER = 0xFF39404A.toInt()
    private const val COLOR_SELECTED = 0xFF315472.toInt()
    private const val COLOR_BORDER = 0xFF50545C.toInt()
    private const val COLOR_ACTIVE = 0xFF72A8D6.toInt()
    private const val COLOR_TEXT = 0xFFE6E6E6.toInt()
    private const val COLOR_MUTED = 0xFF9A9EA8.toInt()
    private const val COLOR_ERROR = 0xFFFF7777.toInt()

    /**
     * Keys into `state.buttons`. When rectangles overlap, the first one inserted during the last
     * render wins a click.
     */
    private const val BUTTON_TOGGLE = "toggle"
    private const val BUTTON_SEARCH = "search"
    private const val BUTTON_LIBRARY_PREVIOUS = "library_previous"
    private const val BUTTON_LIBRARY_NEXT = "library_next"
    private const val BUTTON_LIBRARY_CREATE = "library_create"
    private const val BUTTON_LIBRARY_COPY = "library_copy"
    private const val BUTTON_LIBRARY_RENAME = "library_rename"
    private const val BUTTON_LIBRARY_DELETE = "library_delete"
    private const val BUTTON_TAG_CREATE = "tag_create"
    private const val BUTTON_TAG_CHILD = "tag_child"
    private const val BUTTON_TAG_RENAME = "tag_rename"
    private const val BUTTON_TAG_DELETE = "tag_delete"
    private const val BUTTON_TAG_DISPLAY = "tag_display"
    private const val BUTTON_TAG_DESCRIPTION = "tag_description"
    private const val BUTTON_INPUT_MAPPING = "input_mapping"
    private const val BUTTON_COMBAT_REACTIONS = "combat_reactions"
    private const val BUTTON_SELECTION_APPLY = "selection_apply"
    private const val BUTTON_SELECTION_CANCEL = "selection_cancel"
    private const val BUTTON_PROMPT_OK = "prompt_ok"
    private const val BUTTON_PROMPT_CANCEL = "prompt_cancel"
    /**
     * Width of the right-hand tag column and the gap the manager list leaves beside it.
     */
    private const val TAG_ACTION_WIDTH = 92
    private const val TAG_ACTION_GAP = 4
    /**
     * The manager list starts level with the first tag action button.
     */
    private const val MANAGER_LIST_TOP = 104
    /**
     * The selection list starts 6 px below the Apply and Cancel row, which begins at +102 and is
     * 18 high.
     */
    private const val SELECTION_LIST_TOP = 126
}
