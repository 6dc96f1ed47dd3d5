/*
 * Binds one Apache Commons SCXML executor to a game entity and a tree id, and drives it from the
 * game tick. start() loads the definition, builds the executor, seeds stable variable defaults,
 * enters the initial states and sends an "entity.init" event. stop() clears tasks and delays and
 * drops the executor. A caller checks due() each tick and then calls progress(), which advances
 * delays, ticks the task scheduler and fires a "progress" event unless a blocking delay is active.
 * Executor work runs under one reentrant lock, and delays and tasks use game time converted at 50
 * ms per tick.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.npc.integration.state_tree.AnimNotifyRuntimeMailbox
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.evaluator.StateTreeVariableResolver
import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.model.SCXML
import cn.velvatec.state_tree.model.StateTreeExecutionRecord
import cn.velvatec.state_tree.model.StateTreeMetadata
import cn.tallenia.spark_core.gas.HitboxWindowRuntime
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.EventBuilder
import org.apache.commons.scxml2.SCXMLExecutor
import org.apache.commons.scxml2.TriggerEvent
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.function.Supplier
import kotlin.concurrent.withLock

/**
 * SCXML 状态树实例
 */
class StateTreeInstance(
    private val entity: Entity,
    val id: ResourceLocation
) : StateTreeTaskRuntime {
    /**
     * Set when start finds the definition and never cleared by stop, so metadata keeps describing
     * the last loaded tree.
     */
    private var scxmlDefinition: SCXML? = null
    /**
     * Null before start, after a failed start and after stop; every reader null-checks it and
     * falls back to null, empty or a no-op.
     */
    private var executor: SCXMLExecutor? = null

    private val delayManager = StateTreeDelayManager()
    /**
     * The scheduler receives this instance as its StateTreeTaskRuntime, the interface whose time
     * and cleanup members are overridden below.
     */
    private val taskScheduler = StateTreeTaskScheduler(this)
    override val taskRuntimeId: Any get() = id
    /**
     * True only after a successful start and until stop; paused has effect only while this is
     * true, and isRunning needs running and not paused.
     */
    private var running = false
    private var paused = false
    private var debug = false

    /**
     * Game ticks between progress runs; start and scheduleNext both turn a value of zero or below
     * into 1.
     */
    private var tickFrequency = 1
    /**
     * First game tick at which due() returns true, written only by scheduleNext.
     */
    private var nextTickAt: Long = 0L

    /**
     * Filled by record only while debug is on and never trimmed here; being copy-on-write,
     * history() can copy it without taking execLock.
     */
    private val history = CopyOnWriteArrayList<StateTreeExecutionRecord>()
    /**
     * Reentrant because start calls sendEvent through sendStartupInitEvent while it already holds
     * this lock.
     */
    private val execLock = ReentrantLock()

    /**
     * Before any definition is loaded, this builds fallback metadata from the id, an empty string
     * and "1.0".
     */
    val metadata: StateTreeMetadata
        get() = scxmlDefinition?.metadata ?: StateTreeMetadata(id.toString(), "", "1.0")

    fun isRunning(): Boolean = running && !paused
    fun isPaused(): Boolean = paused

    /** 启动实例 */
    fun start(): Boolean = execLock.withLock {
        // A second start is a no-op that reports success without rebuilding the executor.
        if (running) return true

        val scxml = StateTreeDefinitionRepository.get(id)
        if (scxml == null) {
            DbeNpc.LOGGER.warn("StateTreeInstance: SCXML not found for {}", id)
            return false
        }
        scxmlDefinition = scxml

        try {
            val exec = StateTreeExecutorFactory.createExecutor(entity, scxml)
            // Failure to expose the instance to scripts as "stateTreeInstance" is swallowed so it
            // cannot abort start.
            runCatching { exec.rootContext.setLocal("stateTreeInstance", this@StateTreeInstance) }
            executor = exec
            val rootContext = exec.rootContext
            val stableVariableDefaults = scxml.metadata.stableVariableDefaults
            // Defaults are applied before go(), so the initial state entry already sees them;
            // "start" tags the phase.
            StateTreeVariableDefaults.applyStableDefaults(
                rootContext,
                stableVariableDefaults,
                id.toString(),
                "start"
            )
            exec.go()
            running = true
            paused = false
            // A metadata frequency of 0 or less becomes 1; a value of 4 makes progress run every
            // fourth tick.
            tickFrequency = if (scxml.metadata.tickFrequency <= 0) 1 else scxml.metadata.tickFrequency

            val level = entity.level()
            // With gameTime 1000 and frequency 4, the first progress is due at tick 1004.
            scheduleNext(level.gameTime)

            // Sent after running is set because sendEvent drops every event while the instance is
            // not running.
            sendStartupInitEvent()

            return true
        } catch (e: Exception) {
            // Any failure in the factory, the defaults, go() or scheduling leaves the instance
            // stopped with no executor.
            DbeNpc.LOGGER.error("StateTreeInstance: failed to start {}", id, e)
            executor = null
            running = false
            return false
        }
    }

    /** 停止实例 */
    fun stop() = execLock.withLock {
        // History and the loaded definition are kept, so a later start can run again.
        taskScheduler.clearAll()
        delayManager.clearAllDelays()
        executor = null
        running = false
        paused = false
    }

    fun withExecutor(block: (SCXMLExecutor) -> Unit) {
        execLock.withLock {
            // The block runs only when an executor exists, and under the lock, so it cannot
            // interleave with progress or sendEvent.
            executor?.let(block)
        }
    }

    /** 暂停实例 */
    fun pause() {
        // Pause and resume are ignored unless running; progress and sendEvent then treat a paused
        // instance as not running.
        if (running) paused = true
    }

    /** 恢复实例 */
    fun resume() {
        if (running) paused = false
    }

    /** 是否到期执行 Tick */
    fun due(nowTick: Long): Boolean {
        if (!isRunning()) return false
        // The tree ticks only on the sides its metadata enables, chosen by whether the entity's
        // level is client-side.
        val sideOk = if (entity.level().isClientSide) metadata.clientSide else metadata.serverSide
        if (!sideOk) return false
        return nowTick >= this.nextTickAt
    }

    /** 推进状态树（每 tick 调用） */
    fun progress(nowTick: Long) {
        execLock.withLock {
            if (!isRunning()) return

            try {
                // Tick 200 becomes 10000 ms on the delay and task timeline.
                val nowMs = tickToTimelineMs(nowTick)
                // The number of delays that finished on this call is used only for logging.
                val completedDelays = delayManager.updateDelays(nowMs)
                if (completedDelays > 0) {
                    DbeNpc.LOGGER.debug(
                        "state_tree.progress delay_completed entity={} tree={} completed={} active={} state={}",
                        entity.uuid,
                        id,
                        completedDelays,
                        delayManager.getActiveDelayCount(),
                        activeStates()
                    )
                }

                // While any blocking delay is active, no task tick and no progress event happen;
                // the finally block still schedules the next tick.
                if (delayManager.hasBlockingDelays()) {
                    DbeNpc.LOGGER.debug(
                        "state_tree.progress blocked_by_delay entity={} tree={} activeDelays={} state={}",
                        entity.uuid,
                        id,
                        delayManager.getActiveDelayCount(),
                        activeStates()
                    )
                    return
                }

                // The active state ids are read before the task tick and the progress event, so
                // they reflect the configuration that earlier events left.
                taskScheduler.cancelInactiveTasks(activeStates().toSet())
                HitboxWindowRuntime.tickOwner(entity)
                taskScheduler.tick(nowMs)
                // The progress event goes straight to the executor, so it skips the alias mapping,
                // the filter and the trace in sendEvent.
                executor?.triggerEvent(TriggerEvent("progress", 3))
                record("progress", currentState(), null)
                // Then drains any events queued on the executor during this step.
                executor?.triggerEvents()

            } catch (e: Exception) {
                // Errors are only logged at debug level, and the instance keeps running.
                DbeNpc.LOGGER.debug("StateTreeInstance: progress error {}", id, e)
            } finally {
                scheduleNext(nowTick)
            }
        }
    }

    /** 发送事件 */
    fun sendEvent(name: String, data: Map<String, Any?> = emptyMap()) {
        // Aliases are mapped to a canonical name before any check, and blank names are dropped
        // before the lock is taken.
        val eventName = StateTreeEventAliases.canonicalName(name)
        if (eventName.isBlank()) return
        execLock.withLock {
            if (!isRunning()) {
                traceEvent(eventName, "not_running")
                return
            }

            // Names starting with "__" or listed in SYSTEM_EVENTS always pass; other names must
            // pass StateTreeEventAliases.isEnabled against metadata.enabledEvents.
            if (!isSystemEvent(eventName) &&
                !StateTreeEventAliases.isEnabled(eventName, metadata.enabledEvents)) {
                traceEvent(eventName, "filtered")
                return
            }

            try {
                // The init event applies the stable defaults again, tagged "event_init", just
                // before it is dispatched.
                if (eventName == STARTUP_INIT_EVENT) {
                    val context = executor?.rootContext
                    val stableVariableDefaults = scxmlDefinition?.metadata?.stableVariableDefaults ?: emptyMap()
                    StateTreeVariableDefaults.applyStableDefaults(
                        context,
                        stableVariableDefaults,
                        id.toString(),
                        "event_init"
                    )
                }
                val before = activeStates()
                val builder = EventBuilder(eventName, 3)
                // Data is attached only when the map is non-empty.
                val event = if (data.isEmpty()) builder.build() else builder.data(data).build()

                val root = executor?.rootContext
                // During dispatch, the event name is stored under CURRENT_EVENT_CONTEXT_KEY and a
                // boolean variable named after the event is set true, so guards can test either
                // one.
                root?.setLocal(CURRENT_EVENT_CONTEXT_KEY, eventName)
                root?.setLocal(eventName, true)
                try {
                    executor?.triggerEvent(event)
                    record("event", currentState(), eventName, data)
                    traceEvent(eventName, "accepted", before, activeStates())
                } finally {
                    // Runs even if triggerEvent throws, so the event flag and the current-event
                    // key never outlive the dispatch.
                    root?.setLocal(eventName, false)
                    root?.setLocal(CURRENT_EVENT_CONTEXT_KEY, "")
                }
            } catch (e: Exception) {
                DbeNpc.LOGGER.debug("StateTreeInstance: sendEvent error {} -> {}", id, eventName, e)
            }
        }
    }

    /** 发送启动时的初始化事件 */
    private fun sendStartupInitEvent() {
        // The reason entry marks this event as coming from start rather than from a script.
        sendEvent(STARTUP_INIT_EVENT, mapOf("reason" to "state_tree_start"))
    }

    private fun traceEvent(
        eventName: String,
        result: String,
        before: List<String>? = null,
        after: List<String>? = null
    ) {
        // High-frequency events are never traced, to keep the debug log readable.
        if (eventName == "entity.tick" || eventName == "progress") return
        // Tracing needs both the diagnostics flag and debug logging to be enabled.
        if (!DbeRuntimeDiagnostics.stateTreeTraceEnabled() || !DbeNpc.LOGGER.isDebugEnabled) return
        // Callers that pass no state lists, such as the filtered and not-running paths, get the
        // current states for both before and after.
        val resolvedBefore = before ?: activeStates()
        val resolvedAfter = after ?: activeStates()
        DbeNpc.LOGGER.debug(
            "state_tree.event entity={} tree={} event={} result={} before={} after={}",
            entity.uuid,
            id,
            eventName,
            result,
            resolvedBefore,
            resolvedAfter,
        )
    }

    /** 脚本事件入口，直接转发给 sendEvent */
    fun enqueueScriptEvent(name: String, data: Map<String, Any?> = emptyMap()) {
        sendEvent(name, data)
    }

    /** 获取当前活跃状态 */
    fun currentState(): String? = executor?.status?.states?.firstOrNull()?.id

    /** 获取所有活跃状态 */
    override fun activeStates(): List<String> =
        executor?.status?.states?.mapNotNull { it.id }.orEmpty()

    /** 获取变量 */
    fun getVariable(name: String): Any? {
        // Returns null when there is no executor; otherwise the name is resolved through
        // StateTreeVariableResolver.
        val ctx = executor?.rootContext ?: return null
        return StateTreeVariableResolver.getVar(ctx, name)
    }

    /** 设置变量 */
    fun setVariable(name: String, value: Any?) {
        // Quietly does nothing when there is no executor.
        val ctx = executor?.rootContext ?: return
        StateTreeVariableResolver.setVar(ctx, name, value)
    }

    /** 获取所有变量名 */
    fun getVariableNames(): Set<String> {
        val ctx = executor?.rootContext ?: return emptySet()
        // Any exception while reading the context variables yields an empty set.
        return try {
            ctx.vars.keys
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Debug mode only controls whether record stores history entries.
     */
    fun setDebugMode(enabled: Boolean) { debug = enabled }
    fun isDebugMode(): Boolean = debug

    /**
     * Reports the raw running and paused flags, unlike isRunning, which combines them.
     */
    fun statistics(): Map<String, Any?> = mapOf(
        "id" to id.toString(),
        "isRunning" to running,
        "isPaused" to paused,
        "currentState" to (currentState() ?: "none"),
        "activeStates" to activeStates(),
        "activeDelayCount" to delayManager.getActiveDelayCount(),
        "tickFrequency" to tickFrequency
    )

    /**
     * With 250 entries and maxEntries 100, this returns entries 150 to 249 as a copy.
     */
    fun history(maxEntries: Int = 100): List<StateTreeExecutionRecord> {
        val size = history.size
        if (size <= maxEntries) return history.toList()
        return history.subList(size - maxEntries, size).toList()
    }

    /** 启动延迟 */
    fun startDelay(durationMs: Long, callback: (() -> Unit)? = null): String {
        // Non-blocking, so progress keeps advancing while it runs; the start time is the current
        // game time in ms.
        val delayId = delayManager.startDelay(durationMs, callback, tickToTimelineMs(entity.level().gameTime), false)
        DbeNpc.LOGGER.debug(
            "state_tree.delay start entity={} tree={} id={} durationMs={} blocking=false state={}",
            entity.uuid,
            id,
            delayId,
            durationMs,
            activeStates()
        )
        return delayId
    }

    fun startBlockingDelay(durationMs: Long, callback: (() -> Unit)? = null): String {
        // Blocking, so progress halts after updating delays until this delay ends or is cancelled.
        val delayId = delayManager.startDelay(durationMs, callback, tickToTimelineMs(entity.level().gameTime), true)
        DbeNpc.LOGGER.debug(
            "state_tree.delay start entity={} tree={} id={} durationMs={} blocking=true state={}",
            entity.uuid,
            id,
            delayId,
            durationMs,
            activeStates()
        )
        return delayId
    }

    fun startNamedDelay(logicalId: String, durationMs: Long, callback: (() -> Unit)? = null): String {
        // Tagged with logicalId so cancelNamedDelay can cancel it by that name and report how many
        // were cancelled.
        val delayId = delayManager.startDelay(durationMs, callback, tickToTimelineMs(entity.level().gameTime), false, logicalId, true)
        DbeNpc.LOGGER.debug(
            "state_tree.delay start_named entity={} tree={} logicalId={} id={} durationMs={} blocking=false state={}",
            entity.uuid,
            id,
            logicalId,
            delayId,
            durationMs,
            activeStates()
        )
        return delayId
    }

    fun cancelDelay(delayId: String): Boolean = delayManager.cancelDelay(delayId)

    fun cancelNamedDelay(logicalId: String): Int = delayManager.cancelLogicalDelay(logicalId)

    fun hasActiveDelays(): Boolean = delayManager.hasActiveDelays()

    fun activeDelayCount(): Int = delayManager.getActiveDelayCount()

    /**
     * Uses the same 50 ms per tick conversion as progress, so tasks and delays share one timeline.
     */
    override fun timelineMs(): Long = tickToTimelineMs(entity.level().gameTime)

    override fun gameTick(): Long = entity.level().gameTime

    override fun captureTaskResourceCleanup(taskId: String): (() -> Int)? {
        // The hitbox handles and the notify cleanup are captured at call time; the returned lambda
        // releases exactly those.
        val handles = HitboxWindowRuntime.captureOwnerScope(entity, taskId)
        val notifyCleanup = AnimNotifyRuntimeMailbox.captureTaskConsumptionCleanup(entity.uuid, taskId)
        return {
            try {
                // Closes the captured handles and returns their count; the notify cleanup still
                // runs if closing throws.
                HitboxWindowRuntime.closeOwnerScope(entity, handles)
            } finally {
                notifyCleanup()
            }
        }
    }

    override fun cleanupTaskResources(taskId: String): Int {
        try {
            // The mailbox entry for the task is cleared in finally, even if closing the hitbox
            // scope throws.
            return HitboxWindowRuntime.closeOwnerScope(entity, taskId)
        } finally {
            AnimNotifyRuntimeMailbox.clearTask(entity.uuid, taskId)
        }
    }

    fun ensureLifecycleTask(
        id: String,
        title: String,
        ownerStateId: String?,
        durationMs: Long,
        evaluateStatus: Supplier<StateTreeTaskStatus>,
        timeoutStatus: Supplier<StateTreeTaskStatus>,
        onRunning: Runnable,
        onComplete: Consumer<StateTreeTaskStatus>
    ): StateTreeTaskStatus {
        // Only forwards to the task scheduler, which owns lifecycle task state.
        return taskScheduler.ensureLifecycleTask(
            id = id,
            title = title,
            ownerStateId = ownerStateId,
            durationMs = durationMs,
            evaluateStatus = evaluateStatus,
            timeoutStatus = timeoutStatus,
            onRunning = onRunning,
            onComplete = onComplete
        )
    }

    fun resetLifecycleTask(id: String, reason: String = "restart") {
        taskScheduler.resetLifecycleTask(id, reason)
    }

    /** 获取实体 UUID */
    fun ownerUuid(): UUID = entity.uuid

    private fun record(eventType: String, stateId: String?, eventName: String?, data: Map<String, Any?> = emptyMap()) {
        if (!debug) return
        // Timestamps use wall-clock milliseconds, not game time.
        history.add(StateTreeExecutionRecord(System.currentTimeMillis(), eventType, stateId, eventName, data))
    }

    private fun isSystemEvent(eventName: String): Boolean {
        // For example, "__reset" and "pause" count as system events, while "attack" does not.
        return eventName.startsWith("__") || eventName in SYSTEM_EVENTS
    }

    private fun scheduleNext(nowTick: Long) {
        val freq = if (tickFrequency <= 0) 1 else tickFrequency
        // Counts from the tick that was just processed, so a late call pushes every later run
        // back.
        this.nextTickAt = nowTick + freq
    }

    /**
     * For example, 20 ticks become 1000 ms.
     */
    private fun tickToTimelineMs(tick: Long): Long = tick * 50L

    companion object {
        /**
         * Sent by start; it is the only event whose dispatch applies the stable defaults again.
         */
        private const val STARTUP_INIT_EVENT = "entity.init"
        /**
         * Public, so other code can read the current event name from the root context.
         */
        const val CURRENT_EVENT_CONTEXT_KEY = "__stateTree_currentEvent"
        private val SYSTEM_EVENTS = setOf("progress", "tick", "stop", "pause", "resume")
    }
}
