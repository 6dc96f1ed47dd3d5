/*
 * Tests how a damaged animation is picked by name from parameter values.
 * DamagedAnimationSelectionResolver.resolve reads each named parameter, trims it, drops blank ones
 * and hands the rest to DamagedAnimationMatcher.match. That match returns the chosen name, a
 * reason and how many names held every value, and falls back to the default when nothing matches.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DamagedAnimationSelectionTest {
    /**
     * Hurt_Fire_Light differs from the others in letter case, so it shows that matching ignores
     * case.
     */
    private val animations = listOf("idle", "hurt_fire", "hurt_fire_heavy", "hurt_ice_light", "Hurt_Fire_Light")

    @Test
    fun `every parameter value must appear in the chosen name, the closest match wins`() {
        val values = mapOf("damaged_type" to " Fire ", "damaged_strength" to "heavy")
        val selection = DamagedAnimationSelectionResolver.resolve(
            animationNames = animations,
            parameterNames = listOf("damaged_type", "damaged_strength"),
            parameterValue = { values[it] },
            defaultAnimation = "hurt_default",
        )
        // The value " Fire " comes back trimmed, and the pairs keep the order of parameterNames.
        assertEquals(listOf("damaged_type" to "Fire", "damaged_strength" to "heavy"), selection.parameterValues)
        // Only hurt_fire_heavy holds both fire and heavy, while hurt_fire and Hurt_Fire_Light lack
        // heavy.
        assertEquals("hurt_fire_heavy", selection.match.animationName)
        assertEquals("matched", selection.match.reason)
        // With only the type, the shortest name holding it is the most specific one.
        val typeOnly = DamagedAnimationMatcher.match(animations, listOf("fire"), "")
        assertEquals("hurt_fire", typeOnly.animationName)
        // The three candidates are hurt_fire, hurt_fire_heavy and Hurt_Fire_Light, the last
        // counted despite its case.
        assertEquals(3, typeOnly.candidateCount)
    }

    @Test
    fun `blank parameters or no match fall back to the default animation`() {
        // A value of only spaces counts as blank, which leaves no parameters, so the default is
        // used with reason no_parameters.
        val blank = DamagedAnimationSelectionResolver.resolve(animations, listOf("damaged_type"), { "  " }, "hurt_default")
        assertEquals(emptyList<Pair<String, String>>(), blank.parameterValues)
        assertEquals("hurt_default", blank.match.animationName)
        assertEquals("no_parameters", blank.match.reason)

        val unknown = DamagedAnimationMatcher.match(animations, listOf("poison"), "hurt_default")
        assertEquals("hurt_default", unknown.animationName)
        assertEquals("default", unknown.reason)

        // A default of only spaces counts as no default, so no name is chosen at all.
        val none = DamagedAnimationMatcher.match(animations, listOf("poison"), " ")
        assertNull(none.animationName)
        assertEquals("no_match", none.reason)
    }
}
