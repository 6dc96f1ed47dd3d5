/*
 * Evaluates Molang strings through JSMolangValue and counts script runs by comparing snapshots of
 * the ScriptRuntime eval stats.
 */
package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.js.runtime.ScriptRuntime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MolangEvalTest {
    @Test
    fun molangExpressionsAreEvaluatedOverTheirVariables() {
        val before = ScriptRuntime.snapshotEvalStats()
        assertEquals(0.5, JSMolangValue("0.5").evalAsDouble())
        // q.speed and variable.bonus read the map entries speed and bonus, so 1.0 * 2 + 1 is 3.
        // The next line gives 90 / 90 = 1 because on_ground is true.
        assertEquals(3.0, JSMolangValue("q.speed * 2 + variable.bonus").evalAsDouble(mapOf("speed" to 1.0, "bonus" to 1)))
        assertEquals(1.0, JSMolangValue("on_ground ? body_yaw / 90 : 0").evalAsDouble(mapOf("on_ground" to true, "body_yaw" to 90f)))
        val spent = ScriptRuntime.snapshotEvalStats() - before
        // Subtracting the earlier snapshot leaves only this test's runs: of three evaluations, the
        // two expressions are counted under molang.
        assertEquals(2L, spent.countMap()["molang"], "a plain number is read without running a script")
    }

    @Test
    fun aNonNumericResultIsAnError() {
        assertThrows(IllegalStateException::class.java) { JSMolangValue("'text'").evalAsDouble() }
        // A comparison result counts as numeric, and 1 < 2 reads as 1.0.
        assertTrue(JSMolangValue("1 < 2").evalAsDouble() == 1.0)
    }
}
