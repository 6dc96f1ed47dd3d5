/*
 * Builds the row of playback buttons. controls lists three button specs: jump to start, forward,
 * and jump to end. requiredWidth sizes them as 22px buttons with 3px gaps, and plan centres them
 * in the given rect, or returns an empty button list when the rect is too narrow to hold all of
 * them.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorTimelineTransport {
    fun plan(
        rect: Rect,
        playbackMode: AnimationEditorPlaybackMode,
        loop: Boolean,
    ): TimelineTransportPlan {
        val specs = controls(rect.width, playbackMode, loop)
        val required = requiredWidth(specs.size)
        if (required > rect.width) {
            return TimelineTransportPlan(rect, emptyList())
        }

        // Three buttons need 3 * 22 + 2 * 3 = 72px; in a 100px rect they start at rect.x + 14, and
        // each button is 14px tall at rect.y.
        val startX = rect.x + ((rect.width - required) / 2).coerceAtLeast(0)
        val buttons = specs.mapIndexed { index, spec ->
            TimelineTransportButton(
                action = spec.action,
                rect = Rect(startX + index * (22 + 3), rect.y, 22, 14),
                label = spec.label,
                tooltip = spec.tooltip,
                enabled = spec.enabled,
            )
        }
        return TimelineTransportPlan(rect, buttons)
    }

    /**
     * A count of 0 gives width 0 because the gap count is floored at 0.
     */
    fun requiredWidth(buttonCount: Int): Int = buttonCount * 22 + (buttonCount - 1).coerceAtLeast(0) * 3

    fun controls(
        width: Int,
        playbackMode: AnimationEditorPlaybackMode,
        loop: Boolean,
    ): List<TimelineTransportButtonSpec> {
        val forward = TimelineTransportButtonSpec(
            action = TimelineTransportAction.FORWARD,
            label = if (playbackMode == AnimationEditorPlaybackMode.FORWARD) "||" else "\u25b6",
            tooltip = aeText("transport.forward"),
        )
        return listOf(
            TimelineTransportButtonSpec(
                action = TimelineTransportAction.JUMP_START,
                label = "|\u25c0",
                tooltip = aeText("transport.jump_start"),
            ),
            forward,
            TimelineTransportButtonSpec(
                action = TimelineTransportAction.JUMP_END,
                label = "\u25b6|",
                tooltip = aeText("transport.jump_end"),
            ),
        )
    }
}
