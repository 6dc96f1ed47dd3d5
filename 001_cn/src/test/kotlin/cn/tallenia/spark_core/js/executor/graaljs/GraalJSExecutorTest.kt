/*
 * Tests GraalJSExecutor, which evaluates JavaScript in contexts from createContext, with optional
 * bindings. Each context is closed through use. Results are read with asDouble, asString and the
 * is checks. Errors surface as ScriptExecutionException, and ScriptOutputExtractor turns a
 * returned object into numeric outputs.
 */
package cn.tallenia.spark_core.js.executor.graaljs

import cn.tallenia.spark_core.js.ScriptOutputExtractor
import cn.tallenia.spark_core.js.executor.ScriptExecutionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GraalJSExecutorTest {
    private val executor = GraalJSExecutor()

    @Test
    fun javaScriptIsEvaluatedWithBindingsAndPooledContextsComeBackClean() {
        // speed is bound to 3, so the script yields 42, read as a double.
        val result = executor.createContext(mapOf("speed" to 3)).use { executor.eval("speed * 14", it) }
        assertEquals(42.0, result.asDouble())
        assertTrue(result.isNumber())

        executor.createContext().use { context ->
            assertFalse(context.hasBinding("speed"), "a reused context carries no earlier bindings")
            assertEquals("ab", executor.eval("'a' + 'b'", context).asString())
            assertTrue(executor.eval("1 > 2", context).isBoolean())
            // false reads as 0.0 through asDouble.
            assertEquals(0.0, executor.eval("false", context).asDouble())
        }
    }

    @Test
    fun scriptErrorsCarryTheScriptText() {
        val error = executor.createContext().use { context ->
            assertThrows(ScriptExecutionException::class.java) { executor.eval("this is not javascript", context) }
        }
        // The exception message includes the failing source text.
        assertTrue(error.message!!.contains("this is not javascript"))
    }

    @Test
    fun graphScriptOutputsAreTheNumericAndBooleanFieldsOfTheReturnedObject() {
        val outputs = executor.createContext().use {
            ScriptOutputExtractor.extract(executor.eval("({ weight: 0.5, active: true, label: 'x' })", it))
        }
        // true becomes 1.0 and the string field is dropped. A result that is not an object gives
        // an empty map.
        assertEquals(mapOf("weight" to 0.5, "active" to 1.0), outputs)
        val none = executor.createContext().use { ScriptOutputExtractor.extract(executor.eval("42", it)) }
        assertTrue(none.isEmpty())
    }
}
