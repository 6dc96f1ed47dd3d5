package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers

/**
 * The section layout of an action: each section runs from its marker to the next section's marker
 * (the last one to the end of the action). At the end of a section playback flows on to the next
 * section, jumps to the section its "nextSection" names (or a runtime override), or, for a section
 * that ends the action, stops when the clip it starts in has played out.
 */
class ActionSectionFlow(
    markers: List<ActionMarker>,
    private val animationSequence: ActionAnimationSequence? = null,
) {
    private data class Section(val name: String, val time: Double, val endsAction: Boolean, val next: String)

    /**
     * Markers whose names normalize to empty are dropped. The sort is stable, so markers at the
     * same time keep their input order.
     */
    private val sections: List<Section> = markers
        .filter(ActionSectionMarkers::isSection)
        .map { Section(ActionSectionMarkers.normalizeName(it.name), it.time, ActionSectionMarkers.endsAction(it), ActionSectionMarkers.normalizeName(ActionSectionMarkers.nextSectionName(it))) }
        .filter { it.name.isNotEmpty() }
        .sortedBy { it.time }
    /**
     * Per-instance overrides keyed by normalized source name. They take precedence over the
     * authored nextSection.
     */
    private val nextOverrides = linkedMapOf<String, String>()

    fun timeByName(name: String): Double? = section(name)?.time

    fun timesByName(): Map<String, Double> = sections.associate { it.name to it.time }

    fun sectionNameAt(time: Double): String? = indexAt(time)?.let { sections[it].name }

    /**
     * Overrides where [sourceSectionName] flows next; a blank [nextSectionName] restores the authored
     * flow. False when either section does not exist.
     */
    fun setNextSection(sourceSectionName: String, nextSectionName: String): Boolean {
        val source = section(sourceSectionName) ?: return false
        val next = ActionSectionMarkers.normalizeName(nextSectionName)
        if (next.isEmpty()) {
            nextOverrides.remove(source.name)
            return true
        }
        if (section(next) == null) return false
        nextOverrides[source.name] = next
        return true
    }

    /**
     * The next section boundary ahead of [position], or null when playback simply runs to the end.
     */
    fun nextTransition(position: Double, animationLength: Double): ActionSectionTransition? {
        val index = indexAt(position)
        if (index == null) {
            val first = sections.firstOrNull() ?: return null
            // Before the first section, the transition jumps to the first section's own time with
            // an empty source name.
            return ActionSectionTransition(first.time, first.time, "", first.name, redirected = false)
        }
        val current = sections[index]
        val following = sections.getOrNull(index + 1)
        if (current.endsAction) {
            // An ending section stops where its clip segment ends, else at the next section, else
            // at the action end.
            val end = segmentEndAt(current.time) ?: following?.time ?: animationLength
            return ActionSectionTransition(end, end, current.name, "", redirected = false, endsAction = true)
        }
        val boundary = following?.time ?: animationLength
        val nextName = nextOverrides[current.name] ?: current.next
        val target = if (nextName.isNotEmpty()) section(nextName) else null
        return when {
            // A nextSection naming the following section counts as plain flow, not a redirect.
            target != null && target != following ->
                ActionSectionTransition(boundary, target.time, current.name, target.name, redirected = true)
            following != null ->
                ActionSectionTransition(boundary, following.time, current.name, following.name, redirected = false)
            else -> null
        }
    }

    /**
     * Time left until the action ends from [position] following the section flow, or null when the
     * flow loops and never ends.
     */
    fun terminalRemaining(position: Double, animationLength: Double): Double? {
        var cursor = position
        var total = 0.0
        val visited = mutableSetOf<String>()
        // At most sections+1 steps, so a flow that never reaches an end returns null. Only
        // redirects are tracked as visited.
        repeat(sections.size + 1) {
            val transition = nextTransition(cursor, animationLength)
                ?: return total + (animationLength - cursor).coerceAtLeast(0.0)
            total += (transition.boundaryTime - cursor).coerceAtLeast(0.0)
            if (transition.endsAction) return total
            // Taking a redirect twice from the same section means the flow loops.
            if (transition.redirected && !visited.add(transition.sourceName)) return null
            cursor = transition.targetTime
        }
        return null
    }

    private fun section(name: String): Section? {
        val normalized = ActionSectionMarkers.normalizeName(name)
        return sections.firstOrNull { it.name == normalized }
    }

    /**
     * The epsilon lets a time a rounding error before a marker fall into that section: 0.9999995
     * finds a marker at 1.0. Among markers at equal times, the last one wins.
     */
    private fun indexAt(time: Double): Int? =
        sections.indexOfLast { it.time <= time + TIME_EPSILON }.takeIf { it >= 0 }

    private fun segmentEndAt(time: Double): Double? =
        animationSequence?.segments?.lastOrNull { it.startTime <= time + TIME_EPSILON }?.endTime

    private companion object {
        const val TIME_EPSILON = 1.0e-6
    }
}
