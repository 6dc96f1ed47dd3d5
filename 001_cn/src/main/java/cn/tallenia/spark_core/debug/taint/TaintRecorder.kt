/*
 * Records method-call taint events into one shared in-memory store and indexes each event by tick
 * and by target hash. startTrace clears earlier data and turns recording on, and updateTick moves
 * the tick that new events are filed under. record then builds and stores each event, subject to a
 * per-tick cap and a total cap. When a caller gives no old value, record uses the last non-null
 * new value seen for the same target and method. Query methods return copies of the stored lists.
 */
package cn.tallenia.spark_core.debug.taint

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 污点事件录制器
 * 
 * 负责记录和管理污点追踪事件，支持按 tick、目标查询。
 */
object TaintRecorder {
    
    /** 是否启用追踪 */
    var enabled: Boolean = false
    
    /** 每 tick 最大事件数 */
    var maxEventsPerTick: Int = 1000
    
    /** 全局最大事件数 */
    var maxTotalEvents: Int = 100000
    
    /** 事件存储 */
    private val events = CopyOnWriteArrayList<TaintEvent>()
    
    /** 按 tick 索引的事件 */
    private val eventsByTick = ConcurrentHashMap<Int, MutableList<TaintEvent>>()
    
    /** 按目标索引的事件 */
    private val eventsByTarget = ConcurrentHashMap<String, MutableList<TaintEvent>>()
    
    /** 参数变化历史：记录每个目标方法的上一个值 */
    private val lastValueByTargetMethod = ConcurrentHashMap<String, Any>()
    
    /** 事件计数器 */
    private val eventCounter = AtomicLong(0)
    
    /** 每 tick 事件计数器 */
    private val tickEventCounter = ConcurrentHashMap<Int, AtomicInteger>()
    
    /** 当前 tick（从外部更新） */
    private val currentTick = AtomicInteger(0)
    
    /** 录制开始时间 */
    private var traceStartTime: Long = 0
    
    /** 录制开始 tick */
    private var traceStartTick: Int = 0
    
    /**
     * 开始录制
     */
    fun startTrace(startTick: Int) {
        // Clearing first stops the previous run's events and per-tick counters from counting
        // against the new run's limits.
        clear()
        enabled = true
        traceStartTime = System.nanoTime()
        traceStartTick = startTick
        currentTick.set(startTick)
    }
    
    /**
     * 停止录制
     */
    fun stopTrace() {
        enabled = false
    }
    
    /**
     * 更新当前 tick
     */
    fun updateTick(tick: Int) {
        currentTick.set(tick)
    }
    
    /**
     * 记录事件
     */
    fun record(
        targetHash: String,
        targetType: String,
        targetIdentity: String,
        methodName: String,
        methodDescriptor: String,
        oldValue: Any?,
        newValue: Any?,
        args: Array<Any?>,
        stackTrace: List<TaintStackFrame>,
        tickPhase: TickPhase = TickPhase.TICK
    ): TaintEvent? {
        // 检查是否启用（快速路径，避免后续开销）
        if (!enabled) return null
        
        // 快速检查：是否已超过总限制（不递增计数器，避免竞争）
        val currentTotal = events.size
        // This checks the stored list size, and returning here leaves every tick counter
        // unchanged.
        if (currentTotal >= maxTotalEvents) return null
        
        // 检查 tick 事件数限制
        val tick = currentTick.get()
        // Counters are kept per tick, so a new tick starts again from 1.
        val tickCounter = tickEventCounter.computeIfAbsent(tick) { AtomicInteger(0) }
        val eventIndex = tickCounter.incrementAndGet()
        
        // Rejected calls still bump the counter, so eventIndex is the 1-based call number within
        // the tick; with maxEventsPerTick 1000, the 1001st call in a tick returns null.
        if (eventIndex > maxEventsPerTick) return null
        
        // 获取旧值（从最后记录或传入值）
        val targetKey = "$targetHash:$methodName"
        // The key combines target and method, so different methods on one target keep separate
        // histories.
        val lastValue = lastValueByTargetMethod[targetKey]
        // For example, if the first call's new value is 5 and a later call passes a null oldValue
        // with new value 8, the later event's old value becomes 5.
        val actualOldValue = oldValue ?: lastValue
        val actualNewValue = newValue
        
        // 创建事件
        val event = TaintEvent(
            eventId = UUID.randomUUID().toString().substring(0, 8),
            timestamp = System.nanoTime(),
            tickCount = tick,
            tickPhase = tickPhase,
            eventIndexInTick = eventIndex,
            threadId = Thread.currentThread().id,
            threadName = Thread.currentThread().name,
            threadType = inferThreadType(Thread.currentThread().name),
            targetHash = targetHash,
            targetType = targetType,
            targetIdentity = targetIdentity,
            methodName = methodName,
            methodDescriptor = methodDescriptor,
            oldValue = actualOldValue?.toString(),
            newValue = actualNewValue?.toString(),
            delta = computeDelta(actualOldValue, actualNewValue),
            args = args.map { it?.toString() ?: "null" },
            stackTrace = stackTrace,
            callerModule = TaintEvent.inferCallerModule(stackTrace)
        )
        
        // 存储事件
        events.add(event)
        // The tick and target indexes hold the same event object that goes into the main list.
        eventsByTick.computeIfAbsent(tick) { CopyOnWriteArrayList() }.add(event)
        eventsByTarget.computeIfAbsent(targetHash) { CopyOnWriteArrayList() }.add(event)
        
        // 更新最后值
        if (actualNewValue != null) {
            // A null new value leaves the stored value as it was, so later fallbacks still use the
            // last non-null value.
            lastValueByTargetMethod[targetKey] = actualNewValue
        }
        
        eventCounter.incrementAndGet()
        
        return event
    }
    
    /**
     * 获取所有事件
     */
    fun getEvents(): List<TaintEvent> = events.toList()
    
    /**
     * 获取指定 tick 的事件
     */
    fun getEventsByTick(tick: Int): List<TaintEvent> {
        return eventsByTick[tick]?.toList() ?: emptyList()
    }
    
    /**
     * 获取指定目标的事件
     */
    fun getEventsByTarget(targetHash: String): List<TaintEvent> {
        return eventsByTarget[targetHash]?.toList() ?: emptyList()
    }
    
    /**
     * 获取所有 tick 列表
     */
    fun getTicks(): Set<Int> = eventsByTick.keys.toSet()
    
    /**
     * 获取录制时长（毫秒）
     */
    fun getTraceDurationMs(): Double {
        // The nanosecond difference is turned into milliseconds, so 2,500,000 ns gives 2.5.
        return (System.nanoTime() - traceStartTime) / 1_000_000.0
    }
    
    /**
     * 获取录制覆盖的 tick 数
     */
    fun getTracedTickCount(): Int {
        // This counts ticks that passed since the start, including ticks with no events; starting
        // at 100 with the current tick at 160 gives 60.
        return currentTick.get() - traceStartTick
    }
    
    /**
     * 清空所有事件
     */
    fun clear() {
        // The enabled flag, current tick and start markers are left unchanged.
        events.clear()
        eventsByTick.clear()
        eventsByTarget.clear()
        lastValueByTargetMethod.clear()
        tickEventCounter.clear()
        eventCounter.set(0)
    }
    
    /**
     * 推断线程类型
     */
    private fun inferThreadType(threadName: String): ThreadType {
        return when {
            // The first match wins, so a name containing both "Render" and "Netty" is classed as
            // RENDER.
            threadName.contains("Server thread") -> ThreadType.GAME
            threadName.contains("Render") -> ThreadType.RENDER
            threadName.contains("Netty") || threadName.contains("Network") -> ThreadType.NETWORK
            threadName.contains("Physics") -> ThreadType.PHYSICS
            else -> ThreadType.UNKNOWN
        }
    }
    
    /**
     * 计算值变化
     */
    private fun computeDelta(oldValue: Any?, newValue: Any?): String? {
        // A delta is produced only when both sides are present.
        if (oldValue == null || newValue == null) return null
        
        return try {
            // Only number pairs get a delta, and both are compared as doubles.
            when {
                oldValue is Number && newValue is Number -> {
                    val old = oldValue.toDouble()
                    val new = newValue.toDouble()
                    val delta = new - old
                    // Non-negative deltas get an explicit plus sign with four decimals, so going
                    // from 3 to 5.5 gives "+2.5000" and an unchanged value gives "+0.0000".
                    if (delta >= 0) "+%.4f".format(delta) else "%.4f".format(delta)
                }
                else -> null
            }
        } catch (e: Exception) {
            // Any exception during conversion or formatting yields no delta and does not abort the
            // recording.
            null
        }
    }
}
