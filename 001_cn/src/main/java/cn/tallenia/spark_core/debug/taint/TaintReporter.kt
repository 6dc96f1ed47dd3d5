/*
 * Builds a diagnostic report from the taint trace currently held by TaintRecorder and can
 * serialize it as pretty-printed JSON. generateReport reads the recorded events and passes them
 * through TaintAnalyzer to get per-tick timelines, conflicts, anomalies, caller frequencies and
 * thread distribution. It then maps those results into the TaintReport data types, trimming
 * several lists to fixed sizes. generateAnalysisHints turns the same results into short
 * human-readable hint lines, and exportJson wraps generateReport with the shared Json
 * configuration.
 */
package cn.tallenia.spark_core.debug.taint

import java.time.LocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TaintReporter {

    fun generateReport(
        traceId: String,
        classPattern: String,
        methodPattern: String,
        condition: String?
    ): TaintReport {
        // Events are read once and this same list feeds every analyzer call below and the hints,
        // so all report sections describe one snapshot of the recorder.
        val events = TaintRecorder.getEvents()
        val timelines = TaintAnalyzer.groupByTick(events)
        val conflicts = TaintAnalyzer.detectConflicts(events)
        val anomalies = TaintAnalyzer.detectAnomalies(events)
        val callFrequency = TaintAnalyzer.getCallFrequency(events)
        val threadDistribution = TaintAnalyzer.getThreadDistribution(events)

        // eventsPerTick is a plain average, for example 120 events over 40 ticks gives 3.0, and it
        // falls back to 0.0 when there are no timelines, which avoids dividing by zero. Callers
        // and call frequency keep only the first ten map entries in iteration order. Timelines
        // keep the first 50 ticks, and each tick keeps its first 20 events.
        return TaintReport(
            traceId = traceId,
            exportTime = LocalDateTime.now().toString(),
            durationMs = TaintRecorder.getTraceDurationMs(),
            durationTicks = TaintRecorder.getTracedTickCount(),
            targetFilter = TargetFilter(
                classPattern = classPattern,
                methodPattern = methodPattern,
                condition = condition,
            ),
            summary = TaintSummary(
                totalEvents = events.size,
                totalTicks = timelines.size,
                eventsPerTick = if (timelines.isNotEmpty()) events.size.toDouble() / timelines.size else 0.0,
                uniqueTargets = events.map { it.targetHash }.distinct().size,
                uniqueCallers = callFrequency.keys.take(10).toList(),
                callFrequency = callFrequency.entries.take(10).associate { it.toPair() },
                threadDistribution = threadDistribution,
                conflictCount = conflicts.size,
                anomalyCount = anomalies.size,
            ),
            conflicts = conflicts.map { conflict ->
                val firstEvent = events.find { it.eventId == conflict.writers.firstOrNull()?.eventId }
                // timeOffset is computed from the writer's position alone, at 0.5 ms per index, so
                // the third writer (index 2) gets "1.0ms".
                ConflictReport(
                    tick = conflict.tick,
                    targetHash = conflict.targetHash,
                    fieldName = conflict.fieldName,
                    severity = conflict.severity.name,
                    writers = conflict.writers.mapIndexed { index, writer ->
                        WriterReport(
                            module = writer.module,
                            caller = writer.caller,
                            value = writer.value,
                            timeOffset = "${index * 0.5}ms",
                        )
                    },
                    winner = "${conflict.winner.module} (${conflict.winner.value})",
                    description = conflict.getDescription(),
                )
            },
            anomalies = anomalies.map { anomaly ->
                AnomalyReport(
                    type = anomaly.type.name,
                    description = anomaly.description,
                    suggestion = anomaly.suggestion,
                )
            },
            tickTimelines = timelines.mapValues { (tick, timeline) ->
                TickTimelineReport(
                    tick = tick,
                    eventCount = timeline.events.size,
                    threads = timeline.threadDistribution.keys.map { it.name },
                    hasConflict = timeline.conflicts.isNotEmpty(),
                    events = timeline.events.take(20).map { e ->
                        EventReport(
                            index = e.eventIndexInTick,
                            thread = e.threadName,
                            caller = e.getShortCallPath(),
                            method = e.methodName,
                            oldValue = e.oldValue,
                            newValue = e.newValue,
                            delta = e.delta,
                            isOverwritten = e.isOverwritten,
                            overwrittenBy = e.overwrittenBy,
                        )
                    },
                )
            }.toList().take(50).toMap(),
            analysisHints = generateAnalysisHints(events, conflicts, anomalies)
        )
    }

    /**
     * Each check adds at most one hint and reports only the first matching item. A fixed "nothing
     * abnormal" line is returned when no check fires, so the list is never empty.
     */
    private fun generateAnalysisHints(
        events: List<TaintEvent>,
        conflicts: List<TaintConflict>,
        anomalies: List<TaintAnomaly>
    ): List<String> {
        val hints = mutableListOf<String>()

        // Check for high severity conflicts
        val highConflicts = conflicts.filter { it.severity == ConflictSeverity.HIGH }
        // The example conflict names its writer modules with duplicates removed.
        if (highConflicts.isNotEmpty()) {
            val first = highConflicts.first()
            hints.add("发现 ${highConflicts.size} 个高严重度冲突。例如：Tick ${first.tick} 中，${first.writers.map { it.module }.distinct().joinToString()} 同时修改了 ${first.fieldName}")
        }

        // Check for cross-thread writes
        val crossThread = anomalies.filter { it.type == AnomalyType.CROSS_THREAD_WRITE }
        if (crossThread.isNotEmpty()) {
            hints.add("检测到跨线程写入：${crossThread.first().description}")
        }

        // Check for value oscillation
        val oscillation = anomalies.filter { it.type == AnomalyType.VALUE_OSCILLATION }
        if (oscillation.isNotEmpty()) {
            hints.add("检测到值振荡：${oscillation.first().description}。${oscillation.first().suggestion}")
        }

        // Check for dominant caller
        val topCaller = TaintAnalyzer.getCallFrequency(events).entries.firstOrNull()
        // Only the first entry in the frequency map's iteration order is checked, and it must
        // exceed half of all events. The share uses integer arithmetic, so 7 calls out of 10
        // events gives 700 / 10 = 70%.
        if (topCaller != null && topCaller.value > events.size * 0.5) {
            hints.add("主要调用路径：${topCaller.key}，占比 ${topCaller.value * 100 / events.size}%")
        }

        if (hints.isEmpty()) {
            hints.add("未检测到明显异常，追踪数据正常")
        }

        return hints
    }

    /**
     * With encodeDefaults, properties that still hold their default values are written out rather
     * than dropped, so every field appears in the exported JSON.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Produces a new report on each call, using the recorder's state at that moment.
     */
    fun exportJson(
        traceId: String,
        classPattern: String,
        methodPattern: String,
        condition: String?
    ): String {
        val report = generateReport(traceId, classPattern, methodPattern, condition)
        return json.encodeToString(report)
    }
}
