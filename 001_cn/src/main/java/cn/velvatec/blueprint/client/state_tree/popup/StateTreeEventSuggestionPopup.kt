/*
 * Shows a ranked list of event hints under the focused edit box, and hands layout, drawing,
 * scrolling and key navigation to a generic DirectorySuggestionPopup. The delegate gets its
 * entries through visibleSuggestions, which filters and orders the catalog hints against the
 * field's trimmed, lowercased text. When a hint is accepted, its name is stored so the list stays
 * empty while the field holds exactly that name. Editing the text clears the stored name.
 * resetSelection clears both this stored name and the delegate's state.
 */
package cn.velvatec.blueprint.client.state_tree.popup

import cn.velvatec.blueprint.client.DirectorySuggestionPopup
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import java.util.Locale

class StateTreeEventSuggestionPopup(
    private val font: () -> Font,
    private val viewportRight: () -> Int,
    private val viewportBottom: () -> Int,
    private val displayScale: () -> Double,
    private val activeField: () -> EditBox?,
    private val suggestions: () -> List<StateTreeEventCatalog.EventHint>,
    private val fitText: (String, Int) -> String,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val accept: (StateTreeEventCatalog.EventHint) -> Unit
) {
    companion object {
        /**
         * The delegate's top limit is TOP_BAR + 2 = 28, so the popup is kept below y = 28.
         */
        private const val TOP_BAR = 26
        /**
         * This fixed height is used for the anchor whatever the field's own height is.
         */
        private const val FIELD_HEIGHT = 18
    }

    private var dismissedValue: String? = null
    /**
     * Every argument is a lambda, so the anchor, entries and scale are read at the moment the
     * delegate calls them.
     */
    private val directoryPopup = DirectorySuggestionPopup<StateTreeEventCatalog.EventHint>(
        font = font,
        viewportRight = viewportRight,
        viewportBottom = viewportBottom,
        topLimit = { TOP_BAR + 2 },
        anchor = {
            activeField()?.let { field ->
                DirectorySuggestionPopup.Anchor(field.x, field.y, field.width, FIELD_HEIGHT)
            }
        },
        entries = {
            visibleSuggestions().map { hint ->
                DirectorySuggestionPopup.Entry(
                    group = hint.groupLabel(),
                    title = hint.displayLabel(),
                    description = hint.descriptionText(),
                    payload = hint
                )
            }
        },
        fitText = fitText,
        outline = border,
        accept = { hint ->
            accept(hint)
            dismissedValue = hint.name
        },
        scissorStart = { value -> StateTreeEditorDisplayScale.scissorStart(value, displayScale()) },
        scissorEnd = { value -> StateTreeEditorDisplayScale.scissorEnd(value, displayScale()) }
    )

    fun resetSelection() {
        dismissedValue = null
        directoryPopup.reset()
    }

    fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        directoryPopup.render(guiGraphics, mouseX, mouseY)
    }

    fun scroll(mouseX: Double, mouseY: Double, scrollY: Double): Boolean =
        directoryPopup.scroll(mouseX, mouseY, scrollY)

    fun acceptAt(mouseX: Double, mouseY: Double): Boolean =
        directoryPopup.acceptAt(mouseX, mouseY)

    fun handleKey(keyCode: Int): Boolean {
        // Keys belong to the popup only while a query is typed.
        if (activeQuery().isBlank()) return false
        // Tab is passed on as Return, so Tab triggers whatever the delegate does for Return.
        return if (keyCode == InputConstants.KEY_TAB) directoryPopup.handleKey(InputConstants.KEY_RETURN)
        else directoryPopup.handleKey(keyCode)
    }

    private fun visibleSuggestions(): List<StateTreeEventCatalog.EventHint> {
        // The untrimmed field value is compared with the stored name, so adding a trailing space
        // counts as an edit.
        val value = activeField()?.value.orEmpty()
        // For example, after accepting "jump" the list is empty while the field reads "jump".
        // Typing "jumpx" clears the memory, and filtering starts again.
        if (dismissedValue != null && value == dismissedValue) return emptyList()
        if (dismissedValue != null && value != dismissedValue) dismissedValue = null

        val query = activeQuery().lowercase(Locale.ROOT)
        // With a blank query every hint is returned unfiltered, in catalog order, although
        // handleKey ignores keys in this state.
        if (query.isBlank()) return suggestions()
        // Hints that do not match are dropped. Ties in rank keep catalog order, and the name
        // breaks any remaining tie.
        return suggestions()
            .asSequence()
            .mapIndexed { index, hint -> IndexedEventHint(hint, index, eventMatchRank(hint, query)) }
            .filter { it.rank != Int.MAX_VALUE }
            .sortedWith(
                compareBy<IndexedEventHint> { it.rank }
                    .thenBy { it.index }
                    .thenBy { it.hint.name }
            )
            .map { it.hint }
            .toList()
    }

    private fun activeQuery(): String = activeField()?.value.orEmpty().trim()

    private data class IndexedEventHint(
        val hint: StateTreeEventCatalog.EventHint,
        val index: Int,
        val rank: Int
    )

    // Lower ranks sort first; Int.MAX_VALUE means the hint does not match the query.
    private fun eventMatchRank(hint: StateTreeEventCatalog.EventHint, query: String): Int {
        // The query arrives already lowercased, so only the hint texts need lowercasing here.
        val name = hint.name.lowercase(Locale.ROOT)
        val label = hint.displayLabel().lowercase(Locale.ROOT)
        val group = hint.groupLabel().lowercase(Locale.ROOT)
        val description = hint.descriptionText().lowercase(Locale.ROOT)
        // The query "att" gives the name "attack" rank 1 and the name "counterattack" rank 3.
        return when {
            name == query -> 0
            name.startsWith(query) -> 1
            label.startsWith(query) -> 2
            name.contains(query) || label.contains(query) -> 3
            group.contains(query) -> 4
            description.contains(query) -> 5
            else -> Int.MAX_VALUE
        }
    }
}
