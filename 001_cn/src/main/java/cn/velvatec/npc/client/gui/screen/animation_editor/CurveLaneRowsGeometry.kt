/*
 * Keeps the row rectangles and scroll state, and answers per-row questions about visibility and
 * how far to scroll to reveal a row.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurveLaneRowsGeometry(
    val viewport: Rect,
    val graphs: List<Rect>,
    val scroll: Int,
    val visibleRows: Int,
    val maxScroll: Int
) {
        /**
         * A missing index gives false, and a row clipped at either viewport edge is not fully
         * visible.
         */
        fun fullyVisible(index: Int): Boolean {
            val graph = graphs.getOrNull(index) ?: return false
            return graph.y >= viewport.y && graph.bottom <= viewport.bottom
        }

        fun scrollToReveal(index: Int): Int =
            when {
                index < 0 -> scroll
                index < scroll -> index
                // Makes the row the last visible one: index 9 with 4 visible rows gives 6, capped
                // at maxScroll.
                index >= scroll + visibleRows -> (index - visibleRows + 1).coerceAtMost(maxScroll)
                else -> scroll
            }
    }
