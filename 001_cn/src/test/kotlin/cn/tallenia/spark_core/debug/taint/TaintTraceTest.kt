/*
 * Runs the taint tracer end to end through TaintMcpTools.handleToolCall with init, trace, stop and
 * report. It then checks ConditionParser's filter language and TaintAnalyzer's conflict and
 * anomaly rules on hand-built events. The tool calls depend on their order: taint_trace returns a
 * traceId that taint_stop and taint_report need. The add calls made between start and stop are the
 * ones the counts cover.
 */
package cn.tallenia.spark_core.debug.taint

import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.gas.GameplayTagContainer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A target for condition paths: a field, a getter and a method. */
class TracedCounter(var id: Int) {
    /**
     * Read by the condition target.current. It stays 0 in the tests, so the combined conditions
     * turn on it.
     */
    var current = 0
    fun setValue(next: Int) {
        current = next
    }
}

class TaintTraceTest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every tool reply is parsed into a JSON object whose success and data members the tests read.
     */
    private fun call(tool: String, args: Map<String, Any?> = emptyMap(), tick: Int = 1) =
        json.parseToJsonElement(TaintMcpTools.handleToolCall(tool, args, tick)).jsonObject

    @Test
    fun traceRecordsCallsAndReportsThem() {
        assertEquals("true", call("taint_init")["success"]!!.jsonPrimitive.content)
        val traced = GameplayTagContainer()
        val other = GameplayTagContainer()
        // The filter picks one container by its identity hash, written as 0x plus lowercase hex,
        // so the other container's adds fall outside it.
        val condition = "target.identityHashCode==0x" + Integer.toHexString(System.identityHashCode(traced))
        val started = call(
            "taint_trace",
            mapOf("classPattern" to "GameplayTagContainer", "methodPattern" to "add", "condition" to condition, "durationTicks" to 0),
        )
        assertEquals("true", started["success"]!!.jsonPrimitive.content, started.toString())
        val traceId = started["data"]!!.jsonObject["traceId"]!!.jsonPrimitive.content
        traced.add(GameplayTag("state.a"))
        other.add(GameplayTag("state.b"))
        traced.add(GameplayTag("state.c"))
        val stopped = call("taint_stop", mapOf("traceId" to traceId))
        // Two adds on traced pass the filter and the one on other does not, which gives 2.
        assertEquals(2, stopped["data"]!!.jsonObject["eventCount"]!!.jsonPrimitive.content.toInt(), started.toString())

        val report = call("taint_report", mapOf("traceId" to traceId))
        // The report arrives as a JSON string inside data, so it has to be parsed a second time.
        val reportJson = json.parseToJsonElement(report["data"]!!.jsonObject["report"]!!.jsonPrimitive.content).jsonObject
        assertEquals(2, reportJson["summary"]!!.jsonObject["totalEvents"]!!.jsonPrimitive.content.toInt())
        assertEquals(condition, reportJson["targetFilter"]!!.jsonObject["condition"]!!.jsonPrimitive.content)
    }

    @Test
    fun conditionsCompareNumbersHexStringsAndCombine() {
        // 0x1a is 26, so both the hex and the decimal forms of the id condition match.
        val counter = TracedCounter(0x1a)
        fun matches(text: String) = ConditionParser.parse(text).evaluator!!.matches(counter)
        assertTrue(matches("target.id==0x1a"))
        assertTrue(matches("target.getId()==26"))
        assertTrue(matches("target.id!=3 && target.current==0"))
        assertTrue(matches("target.id==3 || target.current==0"))
        assertFalse(matches("target.id==3 || target.current==1"))
        // An unknown property does not throw: it compares as null, so ==1 fails and ==null holds.
        assertFalse(matches("target.missing==1"))
        assertTrue(matches("target.missing==null"))
    }

    @Test
    fun unsupportedConditionsAreRejected() {
        // No condition text gives no evaluator, and blank text is not an error.
        assertNull(ConditionParser.parse(null).evaluator)
        assertNull(ConditionParser.parse(" ").error)
        // Each of these is rejected with an error: an ordering operator, a root other than target,
        // and a bare word as the value.
        assertNotNull(ConditionParser.parse("target.id>3").error)
        assertNotNull(ConditionParser.parse("other.id==3").error)
        assertNotNull(ConditionParser.parse("target.id==abc").error)
    }

    /**
     * Builds a write event in which only the id, tick, index, module, thread and new value vary.
     * All events share targetHash and methodName, so the analyzer sees them as writes by the same
     * method to the same target.
     */
    private fun event(id: String, tick: Int, index: Int, module: String, thread: ThreadType, value: String) = TaintEvent(
        eventId = id, timestamp = 0L, tickCount = tick, tickPhase = TickPhase.TICK, eventIndexInTick = index,
        threadId = 1L, threadName = thread.name, threadType = thread, targetHash = "0x1", targetType = "T",
        targetIdentity = "", methodName = "setPos", methodDescriptor = "", oldValue = null, newValue = value,
        delta = null, args = emptyList(), stackTrace = emptyList(), callerModule = module,
    )

    @Test
    fun conflictsMarkEarlierWritesOverwrittenAndRateSeverity() {
        val first = event("a", 1, 1, "spark_animation", ThreadType.GAME, "1")
        val second = event("b", 1, 2, "mc_entity", ThreadType.GAME, "2")
        val sameModule = event("c", 2, 1, "mc_entity", ThreadType.GAME, "3")
        // a and b are in the same tick and come from different modules, which gives one conflict
        // won by the later write b. c is in tick 2 and has b's module, and it adds no conflict.
        val conflicts = TaintAnalyzer.detectConflicts(listOf(first, second, sameModule))
        assertEquals(1, conflicts.size)
        assertEquals(ConflictSeverity.MEDIUM, conflicts.single().severity)
        assertEquals("b", conflicts.single().winner.eventId)
        assertTrue(first.isOverwritten)
        assertEquals("b", first.overwrittenBy)

        // This write is in the same tick as a and b but runs on the physics thread. The conflict
        // becomes HIGH, and the pair a, d is flagged as a cross-thread write.
        val crossThread = event("d", 1, 3, "physics_engine", ThreadType.PHYSICS, "2")
        assertEquals(ConflictSeverity.HIGH, TaintAnalyzer.detectConflicts(listOf(first, second, crossThread)).single().severity)
        assertEquals(AnomalyType.CROSS_THREAD_WRITE, TaintAnalyzer.detectAnomalies(listOf(first, crossThread)).single().type)
    }

    @Test
    fun alternatingValuesAreReportedAsOscillation() {
        // Five writes alternating 1 and 2 over ticks 0 to 4 are flagged as oscillation. The first
        // three values (1, 2, 1) are too few for any anomaly.
        val values = listOf("1", "2", "1", "2", "1")
        val events = values.mapIndexed { i, v -> event("e$i", i, 1, "m", ThreadType.GAME, v) }
        assertEquals(AnomalyType.VALUE_OSCILLATION, TaintAnalyzer.detectAnomalies(events).single().type)
        assertTrue(TaintAnalyzer.detectAnomalies(events.take(3)).isEmpty())
    }
}
