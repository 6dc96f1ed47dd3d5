/*
 * Groups the hitbox windows attached during a traversal by section, so that closing the current
 * section cancels the collision state of every window in it and closes their owner-scope handles.
 * Call beginNewTraversal before each traversal, then attach and detach windows by execution id.
 * Once closeCurrentSectionWindows runs, a window attached later to the same section in the same
 * traversal is cancelled at once and refused. Every public method is synchronized on the
 * controller.
 */
package cn.velvatec.action.runtime.blueprint

import cn.tallenia.spark_core.gas.HitboxWindowRuntime
import net.minecraft.world.entity.Entity
import java.util.LinkedHashMap
import java.util.UUID

class ActionHitboxScopeController(private val owner: Entity?) {
    /**
     * Data-class equality covers the traversal counter, so the same section scope in a later
     * traversal counts as a different section.
     */
    private data class SectionGeneration(val traversal: Long, val section: ActionHitboxSectionScope)
    private data class ActiveWindow(val section: SectionGeneration, val state: MutableMap<String, Any?>)

    private val activeWindows = LinkedHashMap<UUID, ActiveWindow>()
    private var traversal = 0L
    private var currentSection: SectionGeneration? = null
    private var currentSectionBlocked = false

    @Synchronized
    fun beginNewTraversal() {
        traversal += 1
        currentSection = null
        currentSectionBlocked = false
    }

    @Synchronized
    fun attach(
        windowExecutionId: UUID,
        section: ActionHitboxSectionScope,
        state: MutableMap<String, Any?>,
    ): Boolean {
        val generation = SectionGeneration(traversal, section)
        // Moving to a new section or traversal clears the block. For example, after a close in
        // traversal 3, attaching section A again in traversal 3 returns false, but in traversal 4
        // it returns true.
        if (currentSection != generation) {
            currentSection = generation
            currentSectionBlocked = false
        }
        activeWindows[windowExecutionId] = ActiveWindow(generation, state)
        if (currentSectionBlocked) ActionHitboxCollisionRuntime.cancel(state)
        return !currentSectionBlocked
    }

    @Synchronized
    fun detach(windowExecutionId: UUID) {
        activeWindows.remove(windowExecutionId)
    }

    @Synchronized
    fun closeCurrentSectionWindows(): Int {
        val generation = currentSection ?: return 0
        currentSectionBlocked = true
        // Windows from earlier sections stay in the map until they are detached, so this filter
        // picks out only the current generation.
        val entries = activeWindows.filterValues { it.section == generation }
        entries.values.forEach { ActionHitboxCollisionRuntime.cancel(it.state) }
        // Without an owner, the windows are still cancelled, but no scope handles are closed and 0
        // is returned.
        val currentOwner = owner ?: return 0
        val handles = entries.keys.flatMap {
            // The window execution id, as a string, is the scope key passed to the hitbox runtime.
            HitboxWindowRuntime.captureOwnerScope(currentOwner, it.toString())
        }
        return HitboxWindowRuntime.closeOwnerScope(currentOwner, handles)
    }

    @Synchronized
    fun activeWindowCount(): Int = activeWindows.size
}
