/*
 * Tests BlendSpaceDefinition through its serialization codec and its derived values. Graph JSON is
 * decoded with JsonOps, definitions built in code are encoded and decoded back and compared for
 * equality, and validate() messages are sorted into severe and other by the severity prefix they
 * start with. One test also checks how an unusable interpolation speed is normalised.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BlendSpaceDefinitionTest {

    /**
     * getOrThrow turns a failed DataResult into an exception, so malformed or invalid JSON fails
     * the test at decode time.
     */
    private fun decode(json: String): BlendSpaceDefinition =
        BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow()

    @Test
    fun `a graph file's blend space decodes with its axes, samples and defaults`() {
        val def = decode(
            """{"id":"locomotion","type":"2d",
                "axis_x":{"name":"Direction","min":-180,"max":180,"wrap_input":true},
                "axis_y":{"name":"Speed","min":0,"max":6},
                "samples":[{"x":0,"y":0,"sample_index":0,"animation":"idle"},
                           {"x":90,"y":3,"sample_index":2,"animation":"walk_right"}]}"""
        )
        assertTrue(def.is2D)
        assertFalse(def.is1D())
        assertEquals(-180f, def.axisX.min)
        assertEquals(6f, def.axisY?.max)
        assertEquals(2, def.sampleCount)
        // Here this is 3 with two samples whose sample_index values are 0 and 2, so it is not the
        // same as sampleCount.
        assertEquals(3, def.requiredInputCount)
        // The JSON sets neither the notify mode nor the trigger threshold, so these two values are
        // the codec defaults.
        assertEquals(BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION, def.notifyTriggerMode)
        assertEquals(0.001f, def.triggerWeightThreshold)
        assertTrue(def.validate().none { it.startsWith("[严重]") })
    }

    @Test
    fun `encoding and decoding again keeps the definition`() {
        // Samples are given out of order and axisY is left unset. This checks that the round trip
        // keeps both, and that getSortedSamples puts a (index 0, x 0) before b (index 1, x 50).
        val def = BlendSpaceDefinition(
            id = "walk",
            samples = listOf(BlendSpaceSample(50f, sampleIndex = 1, animation = "b"), BlendSpaceSample(0f, sampleIndex = 0, animation = "a")),
            inputSmoothTime = 0.2f,
            metadata = mapOf("preview" to "true")
        )
        val json = BlendSpaceDefinition.CODEC.encodeStart(JsonOps.INSTANCE, def).getOrThrow()
        val back = BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow()
        assertEquals(def, back)
        assertNull(back.axisY)
        assertEquals(listOf("a", "b"), back.getSortedSamples().map { it.animation })
    }

    @Test
    fun `validation marks unusable definitions as severe and odd samples as warnings`() {
        // A 2D definition with no samples and no Y axis must produce exactly two severe messages.
        val empty = BlendSpaceDefinition(id = "empty", type = BlendSpaceType.BLEND_SPACE_2D)
        val severe = empty.validate().filter { it.startsWith("[严重]") }
        assertEquals(2, severe.size)

        // These samples share index 0, one has an empty animation name, and one sits at x 500 on
        // the default axis. Together they must give three messages, none of them severe.
        val odd = BlendSpaceDefinition(
            id = "odd",
            samples = listOf(BlendSpaceSample(500f, sampleIndex = 0, animation = ""), BlendSpaceSample(1f, sampleIndex = 0, animation = "x"))
        )
        val messages = odd.validate()
        assertTrue(messages.none { it.startsWith("[严重]") })
        assertEquals(3, messages.size)
    }

    @Test
    fun `interpolation speed that is not finite and positive counts as instant`() {
        // NaN and negative speeds both come out as 0, which the test name reads as instant, while
        // a finite positive 4 passes through unchanged.
        assertEquals(0f, BlendSpaceDefinition(id = "a", targetWeightInterpolationSpeedPerSec = Float.NaN).effectiveTargetWeightInterpolationSpeedPerSec)
        assertEquals(0f, BlendSpaceDefinition(id = "a", targetWeightInterpolationSpeedPerSec = -2f).effectiveTargetWeightInterpolationSpeedPerSec)
        assertEquals(4f, BlendSpaceDefinition(id = "a", targetWeightInterpolationSpeedPerSec = 4f).effectiveTargetWeightInterpolationSpeedPerSec)
    }
}
