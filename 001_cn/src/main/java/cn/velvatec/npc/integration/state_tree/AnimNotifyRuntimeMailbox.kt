/*
 * Keeps a bounded, per-entity history of animation notify events and lets tasks look them up by
 * name, phase, instance, start tick and payload value. `record` normalizes each event into an
 * `Entry` with a globally increasing sequence and appends it to the entity's queue. It then trims
 * that queue to the newest 64 and drops consumed marks for sequences that are no longer queued.
 * Every public `match` overload funnels into the private `match`, which returns the oldest entry
 * that passes all filters. When asked to consume, it remembers that entry's sequence under an
 * `entityUuid:taskId` key so the same task skips it next time. `clear`, `clearTask` and
 * `captureTaskConsumptionCleanup` discard this state per entity or per task.
 */
package cn.velvatec.npc.integration.state_tree

import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchEvent
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventNames
import net.minecraft.world.entity.Entity
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * 记录 Spark Core 动画通知的运行态邮箱。
 *
 * 每个任务维护已消费通知集合（键为 `实体UUID:任务ID`），避免同一任务重复消费同一个通知事件。
 */
object AnimNotifyRuntimeMailbox {
    /**
     * `sequence` is the entry's identity for consumption tracking, `notifyKey` is always passed
     * through `AnimNotifyEventNames.notifyKey`, and `phase` is stored lowercased.
     */
    data class Entry(
        val sequence: Long,
        val entityUuid: UUID,
        val entityId: Int?,
        val tick: Long,
        val notifyName: String,
        val notifyKey: String,
        val notifyInstanceId: String?,
        val phase: String,
        val payload: Map<String, Any>
    )

    /**
     * When a 65th entry is recorded for one entity, the oldest is removed.
     */
    private const val MAX_EVENTS_PER_ENTITY = 64
    /**
     * Shared by all entities, so a sequence value identifies a single entry across every queue.
     */
    private val sequence = AtomicLong()
    /**
     * `ArrayDeque` is not thread-safe, so every read or write of a queue happens inside
     * `synchronized(queue)`.
     */
    private val entriesByEntity = ConcurrentHashMap<UUID, ArrayDeque<Entry>>()
    /**
     * Keys are `entityUuid:taskId`, or longer keys under that prefix; values are the sequences
     * that task has already consumed.
     */
    private val consumedByTask = ConcurrentHashMap<String, MutableSet<Long>>()

    @JvmStatic
    fun record(entity: Entity, event: AnimNotifyDispatchEvent): Entry {
        // Tick order of preference: numeric `collectedGameTime`, then that value parsed from a
        // string ("1200" gives 1200), then `event.gameTime`.
        val tickFromPayload = event.payload["collectedGameTime"].takeIfNumber()?.toLong()
            ?: event.payload["collectedGameTime"]?.toString()?.toLongOrNull()
            ?: event.gameTime
        // `compact` drops null payload values, because `Entry.payload` holds only non-null values.
        return record(
            entityUuid = entity.uuid,
            entityId = entity.id,
            tick = tickFromPayload,
            notifyName = event.notifyName,
            notifyKey = event.notifyKey,
            notifyInstanceId = event.notifyInstanceId,
            phase = event.phase.id,
            payload = compact(event.payload)
        )
    }

    /**
     * A null `entityId` falls back to the payload's `entityId` value when the entry is built.
     */
    @JvmStatic
    fun record(
        entityUuid: UUID,
        entityId: Int? = null,
        tick: Long,
        notifyName: String,
        notifyKey: String = AnimNotifyEventNames.notifyKey(notifyName),
        notifyInstanceId: String? = null,
        phase: String,
        payload: Map<String, Any>
    ): Entry {
        // A blank `notifyKey` falls back to `notifyName`, and a blank instance id becomes null.
        // Lowercasing the phase lets `match` compare it against a lowercased query.
        val entry = Entry(
            sequence = sequence.incrementAndGet(),
            entityUuid = entityUuid,
            entityId = entityId ?: entityIdFrom(payload),
            tick = tick,
            notifyName = notifyName,
            notifyKey = AnimNotifyEventNames.notifyKey(notifyKey.ifBlank { notifyName }),
            notifyInstanceId = notifyInstanceId?.takeIf { it.isNotBlank() },
            phase = phase.lowercase(),
            payload = payload
        )
        // `computeIfAbsent` makes concurrent recorders for one entity share a single queue and
        // lock.
        val queue = entriesByEntity.computeIfAbsent(entityUuid) { ArrayDeque() }
        synchronized(queue) {
            queue.addLast(entry)
            while (queue.size > MAX_EVENTS_PER_ENTITY) queue.removeFirst()
            // Runs under the queue lock after trimming. Any task set for this entity loses
            // sequences that are no longer queued, and an emptied set is removed from the map.
            pruneConsumed(entityUuid, queue.asSequence().map { it.sequence }.toSet())
        }
        return entry
    }

    /**
     * A null entity yields null. The runtime id is passed so that entries tagged with a different
     * entity id are rejected.
     */
    @JvmStatic
    fun match(
        entity: Entity?,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean
    ): Entry? = entity?.let {
        match(it.uuid, it.id, name, phase, instanceId, startTick, taskId, consume)
    }

    @JvmStatic
    fun match(
        entity: Entity?,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean,
        payloadKey: String?,
        payloadValue: String?
    ): Entry? = entity?.let {
        match(it.uuid, it.id, name, phase, instanceId, startTick, taskId, consume, payloadKey, payloadValue)
    }

    /**
     * The UUID-only overloads pass a null entity id, which turns off the runtime-id check.
     */
    @JvmStatic
    fun match(
        entityUuid: UUID,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean
    ): Entry? = match(
        entityUuid = entityUuid,
        currentEntityId = null,
        name = name,
        phase = phase,
        notifyInstanceId = instanceId,
        startTick = startTick,
        taskDebugId = taskId,
        consume = consume,
        payloadKey = null,
        payloadValue = null
    )

    @JvmStatic
    fun match(
        entityUuid: UUID,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean,
        payloadKey: String?,
        payloadValue: String?
    ): Entry? = match(
        entityUuid = entityUuid,
        currentEntityId = null,
        name = name,
        phase = phase,
        notifyInstanceId = instanceId,
        startTick = startTick,
        taskDebugId = taskId,
        consume = consume,
        payloadKey = payloadKey,
        payloadValue = payloadValue
    )

    @JvmStatic
    fun match(
        entityUuid: UUID,
        entityId: Int,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean
    ): Entry? = match(
        entityUuid = entityUuid,
        currentEntityId = entityId,
        name = name,
        phase = phase,
        notifyInstanceId = instanceId,
        startTick = startTick,
        taskDebugId = taskId,
        consume = consume,
        payloadKey = null,
        payloadValue = null
    )

    @JvmStatic
    fun match(
        entityUuid: UUID,
        entityId: Int,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean,
        payloadKey: String?,
        payloadValue: String?
    ): Entry? = match(
        entityUuid = entityUuid,
        currentEntityId = entityId,
        name = name,
        phase = phase,
        notifyInstanceId = instanceId,
        startTick = startTick,
        taskDebugId = taskId,
        consume = consume,
        payloadKey = payloadKey,
        payloadValue = payloadValue
    )

    /**
     * The queue is scanned oldest-first, and the first entry passing every filter is returned. A
     * null or blank name, instance id, phase or payload key disables that filter. Without a
     * non-blank task id nothing is ever marked consumed, so the same entry can match again and
     * again.
     */
    private fun match(
        entityUuid: UUID,
        currentEntityId: Int?,
        name: String?,
        phase: String?,
        notifyInstanceId: String?,
        startTick: Long,
        taskDebugId: String?,
        consume: Boolean,
        payloadKey: String?,
        payloadValue: String?
    ): Entry? {
        val queue = entriesByEntity[entityUuid] ?: return null
        // Example: entity X and task "attack" give the key "X:attack".
        val taskKey = taskDebugId?.takeIf { it.isNotBlank() }?.let { "$entityUuid:$it" }
        // The consumed set is read once before locking and may be null if the task has consumed
        // nothing yet.
        val consumed = taskKey?.let { consumedByTask[it] }
        val normalizedName = normalizedQueryName(name)
        val expectedInstanceId = notifyInstanceId?.trim()?.takeIf { it.isNotBlank() }
        // A blank or missing phase becomes "any", which matches every phase.
        val expectedPhase = phase?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: "any"
        return synchronized(queue) {
            queue.asSequence()
                .filter { it.matchesRuntimeEntity(currentEntityId) }
                .filter { it.isAtOrAfterTaskStart(startTick) }
                .filter { normalizedName == null || it.notifyKey == normalizedName }
                .filter { expectedInstanceId == null || it.notifyInstanceId == expectedInstanceId }
                .filter { expectedPhase == "any" || it.phase == expectedPhase }
                .filter { it.payload.matchesPayloadFilter(payloadKey, payloadValue) }
                .filter { consumed == null || it.sequence !in consumed }
                .firstOrNull()
        }?.also { entry ->
            if (consume && taskKey != null) consumedByTask.computeIfAbsent(taskKey) { ConcurrentHashMap.newKeySet() }.add(entry.sequence)
        }
    }

    @JvmStatic
    fun clear(entityUuid: UUID) {
        entriesByEntity.remove(entityUuid)
        val prefix = "$entityUuid:"
        consumedByTask.keys.removeIf { it.startsWith(prefix) }
    }

    @JvmStatic
    fun clearTask(entityUuid: UUID, taskId: String?) {
        captureTaskConsumptionCleanup(entityUuid, taskId)()
    }

    /**
     * 立即从表中摘除该任务（及其子键）的已消费集合，返回的回调再清空这些集合。
     */
    @JvmStatic
    fun captureTaskConsumptionCleanup(entityUuid: UUID, taskId: String?): () -> Unit {
        // A null or blank task id returns a no-op callback.
        val key = taskId?.takeIf { it.isNotBlank() } ?: return {}
        val taskKey = "$entityUuid:$key"
        // Matches "X:attack" and "X:attack:..." but not "X:attackB". The sets leave the map now,
        // so later matches start fresh. The callback then empties them in place, which also
        // affects any `match` still holding a reference.
        val captured = consumedByTask.keys
            .filter { it == taskKey || it.startsWith("$taskKey:") }
            .mapNotNull { consumedByTask.remove(it) }
        return { captured.forEach { it.clear() } }
    }

    private fun pruneConsumed(entityUuid: UUID, liveSequences: Set<Long>) {
        val prefix = "$entityUuid:"
        // Only keys carrying this entity's prefix are touched; other entities' sets stay as they
        // are.
        consumedByTask.entries.removeIf { (taskKey, set) ->
            if (!taskKey.startsWith(prefix)) false else {
                set.removeIf { it !in liveSequences }
                set.isEmpty()
            }
        }
    }

    /**
     * The prefix strip is case-sensitive and the suffix strips ignore case. Example:
     * "anim.notify.Swing.BEGIN" becomes "Swing" before `notifyKey` normalizes it. Blank input
     * returns null, meaning no name filter.
     */
    private fun normalizedQueryName(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        val key = text
            .removePrefix("anim.notify.")
            .removeNotifySuffix(".point")
            .removeNotifySuffix(".begin")
            .removeNotifySuffix(".tick")
            .removeNotifySuffix(".end")
        return AnimNotifyEventNames.notifyKey(key)
    }

    private fun String.removeNotifySuffix(suffix: String): String =
        if (endsWith(suffix, ignoreCase = true)) dropLast(suffix.length) else this

    /**
     * Keeps the payload's insertion order by collecting into a `LinkedHashMap`.
     */
    private fun compact(payload: Map<String, Any?>): Map<String, Any> = payload.mapNotNull { (key, value) ->
        value?.let { key to it }
    }.toMap(LinkedHashMap())

    /**
     * An entry is rejected only when both the current id and the entry's own id (or its payload
     * `entityId`) are known and differ.
     */
    private fun Entry.matchesRuntimeEntity(currentEntityId: Int?): Boolean {
        if (currentEntityId == null) return true
        val eventEntityId = entityId ?: entityIdFrom(payload) ?: return true
        return eventEntityId == currentEntityId
    }

    // Long.MIN_VALUE 表示不限制起始 tick
    private fun Entry.isAtOrAfterTaskStart(startTick: Long): Boolean {
        if (startTick == Long.MIN_VALUE) return true
        if (tick < startTick) return false
        return payloadTicks(payload).all { it >= startTick }
    }

    /**
     * Missing or unparseable keys are left out, and an empty list passes the `all` check.
     */
    private fun payloadTicks(payload: Map<String, Any>): List<Long> = listOfNotNull(
        longValue(payload["collectedGameTime"]),
        longValue(payload["gameTime"]),
        longValue(payload["postUpdateGameTime"])
    )

    private fun Any?.takeIfNumber(): Number? = this as? Number

    /**
     * A blank key disables the filter. Otherwise the key must be present, and a blank expected
     * value only requires that presence.
     */
    private fun Map<String, Any>.matchesPayloadFilter(key: String?, value: String?): Boolean {
        val expectedKey = key?.trim().orEmpty()
        if (expectedKey.isBlank()) return true
        val actual = payloadValue(expectedKey) ?: return false
        val expectedValue = value?.trim().orEmpty()
        return expectedValue.isBlank() || matchesExpectedValue(actual, expectedValue)
    }

    /**
     * The top-level key is checked first, then the same key inside a nested `customPayload` map.
     */
    private fun Map<String, Any>.payloadValue(key: String): Any? =
        this[key] ?: (this["customPayload"] as? Map<*, *>)?.get(key)

    /**
     * When both sides parse as numbers they are compared within 0.000001, so an actual `Int` 3
     * matches "3.0". Otherwise the comparison is a case-insensitive string compare, so `true`
     * matches "TRUE".
     */
    private fun matchesExpectedValue(actual: Any, expected: String): Boolean {
        val expectedNumber = expected.toDoubleOrNull()
        val actualNumber = when (actual) {
            is Number -> actual.toDouble()
            is String -> actual.trim().toDoubleOrNull()
            else -> null
        }
        if (expectedNumber != null && actualNumber != null) {
            return abs(actualNumber - expectedNumber) <= 0.000001
        }
        return actual.toString().equals(expected, ignoreCase = true)
    }

    private fun entityIdFrom(payload: Map<String, Any>): Int? =
        longValue(payload["entityId"])?.toInt()

    /**
     * A number is truncated by `toLong`. A string must be a whole integer, so "3.5" gives null.
     */
    private fun longValue(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }
}
