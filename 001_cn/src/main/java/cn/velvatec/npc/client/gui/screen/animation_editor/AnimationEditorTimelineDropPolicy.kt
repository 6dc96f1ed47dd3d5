/*
 * Picks a drop's track index: the existing index if one is given, otherwise trackCount clamped to
 * at least zero.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import kotlin.ranges.coerceAtLeast

object AnimationEditorTimelineDropPolicy {
    fun resolveTrackIndex(existingTrackIndex: Int?, trackCount: Int): Int {
        return existingTrackIndex ?: trackCount.coerceAtLeast(0)
    }
}
