/*
 * Keeps the active root-motion sources keyed by each source's own id. Each frame,
 * prepareRootMotion first drops finished or marked sources, then steps the highest-priority
 * OVERRIDE source and every ADDITIVE source with the same deltaTime, and sums them into one
 * RootMotionFrame. Every removal (explicit, by clear or by cleanup) leaves a
 * RootMotionSourceRemoval record under that id, which a caller can take once through
 * consumeRemoval. generateId hands out increasing ids, but addSource keys by src.id and does not
 * check where that id came from.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.SparkCore
import net.minecraft.world.phys.Vec3

/**
 * Source 集合，负责：
 * 1. 优先级排序 -> Override 取最高，Additive 叠加
 * 2. 清理已完成或被标记移除的Source，维持集合整洁
 * 3. 时间统一，确保所有 Source 使用相同的 deltaTime
 */
class RootMotionSourceGroup {

    /**
     * Keyed by src.id, so adding a source whose id is already present replaces the earlier one
     * without recording a removal.
     */
    private val sources = mutableMapOf<Int, RootMotionSource>()
    /**
     * Holds at most one record per id; a later removal of the same id overwrites a record nobody
     * has consumed yet.
     */
    private val removedSources = mutableMapOf<Int, RootMotionSourceRemoval>()
    private var nextId = 1

    /**
     * 添加 Source
     */
    fun addSource(src: RootMotionSource): Int {
        // Drops any pending record so a re-added id does not later report a stale removal.
        removedSources.remove(src.id)
        sources[src.id] = src
        SparkCore.LOGGER.debug("[RMS] Added Source: id={}, type={}, priority={}, mode={}", 
            src.id, src.javaClass.simpleName, src.priority, src.mode)
        return src.id
    }

    /**
     * 移除 Source
     */
    fun removeSource(id: Int): Boolean {
        val removed = sources.remove(id)
        if (removed != null) {
            // A record is written only when the id was present; a missing id returns false and
            // records nothing.
            recordRemoval(removed, RootMotionSourceRemovalReason.EXPLICIT)
            SparkCore.LOGGER.debug("[RMS] Removed Source: id={}, type={}", id, removed.javaClass.simpleName)
        }
        return removed != null
    }

    /**
     * 获取 Source
     */
    fun getSource(id: Int): RootMotionSource? = sources[id]

    /**
     * 判断 Source 是否在集合中
     */
    fun hasSource(id: Int): Boolean = sources.containsKey(id)

    /**
     * 取出并删除该 ID 的移除记录
     */
    fun consumeRemoval(id: Int): RootMotionSourceRemoval? = removedSources.remove(id)

    /**
     * 生成唯一 ID
     */
    fun generateId(): Int = nextId++

    /**
     * 清空所有Source
     */
    fun clear() {
        val count = sources.size
        // Records are written before the map is emptied, each with reason CLEARED.
        sources.values.forEach { recordRemoval(it, RootMotionSourceRemovalReason.CLEARED) }
        sources.clear()
        if (count > 0) {
            SparkCore.LOGGER.debug("[RMS] Cleared {} sources", count)
        }
    }

    /**
     * 获取集合大小
     */
    fun getSourceCount(): Int = sources.size

    /**
     * 判断是否有Source
     */
    fun hasSources(): Boolean = sources.isNotEmpty()

    /**
     * 统一时间推进：确保所有 Source 使用相同的 deltaTime
     * @param deltaTime 帧时间
     * @param context 上下文信息
     * @return 合并后的 RootMotionFrame
     */
    fun prepareRootMotion(deltaTime: Double, context: RootMotionContext): RootMotionFrame {
        // 1. 清理已完成的Source
        cleanUpFinishedSources()

        // 2. 如果没有Source，返回零贡献
        if (sources.isEmpty()) {
            // Cleanup has already run, so removal records exist even when this returns zero.
            return RootMotionFrame.ZERO
        }

        // 3. 优先级排序：高优先级Override胜出，Additive叠加
        var finalDeltaPos: Vec3 = Vec3.ZERO
        var finalDeltaYaw = 0.0

        // Sorted once so both filters below keep descending priority; mutableMapOf keeps insertion
        // order and the sort is stable, so on equal priority the earlier-added source comes first.
        val sortedSources = sources.values.sortedByDescending { it.priority }
        
        // 4. 先处理Override类型的Source（仅取最高优先级）
        val overrideSources = sortedSources.filter { it.mode == AccumulateMode.OVERRIDE }
        if (overrideSources.isNotEmpty()) {
            // Lower-priority override sources are not stepped at all this frame.
            val primarySource = overrideSources.first()
            // deltaTime is passed for both step arguments.
            val frame = primarySource.step(deltaTime, deltaTime, context)
            finalDeltaPos = frame.deltaPosWorld
            finalDeltaYaw = frame.deltaYaw
            SparkCore.LOGGER.trace("[RMS] Primary Override Source: id={}, deltaPos={}, deltaYaw={}", 
                primarySource.id, finalDeltaPos, finalDeltaYaw)
        }

        // 5. 再处理Additive类型的Source（叠加）
        val additiveSources = sortedSources.filter { it.mode == AccumulateMode.ADDITIVE }
        for (src in additiveSources) {
            val frame = src.step(deltaTime, deltaTime, context)
            // Example: override delta (1,0,0) plus additive deltas (0,0,2) and (0,0,1) gives
            // (1,0,3); with no override the sum starts from zero.
            finalDeltaPos = finalDeltaPos.add(frame.deltaPosWorld)
            finalDeltaYaw += frame.deltaYaw
            SparkCore.LOGGER.trace("[RMS] Additive Source: id={}, addDeltaPos={}, addDeltaYaw={}", 
                src.id, frame.deltaPosWorld, frame.deltaYaw)
        }

        SparkCore.LOGGER.trace("[RMS] Final Root Motion: deltaPos={}, deltaYaw={}, sourceCount={}", 
            finalDeltaPos, finalDeltaYaw, sources.size)
        return RootMotionFrame(finalDeltaPos, finalDeltaYaw)
    }

    /**
     * 只移除已 Finished 或被标记移除的 Source
     */
    fun cleanUpFinishedSources() {
        // Ids are collected first so the map is not modified while its entries are being iterated.
        val toRemove = sources.entries
            .filter { it.value.isFinished() || it.value.status.markedForRemoval }
            .map { it.key }
        
        toRemove.forEach { id ->
            val removed = sources.remove(id)
            if (removed != null) {
                // When a source is both finished and marked, FINISHED wins.
                val reason = if (removed.isFinished()) {
                    RootMotionSourceRemovalReason.FINISHED
                } else {
                    RootMotionSourceRemovalReason.MARKED_FOR_REMOVAL
                }
                recordRemoval(removed, reason)
            }
            SparkCore.LOGGER.debug("[RMS] Cleaned up finished Source: id={}, type={}", 
                id, removed?.javaClass?.simpleName)
        }
    }

    private fun recordRemoval(source: RootMotionSource, reason: RootMotionSourceRemovalReason) {
        removedSources[source.id] = RootMotionSourceRemoval(
            id = source.id,
            type = source.javaClass.simpleName,
            reason = reason
        )
    }

    /**
     * 获取调试信息
     */
    fun toDebugString(): String {
        if (sources.isEmpty()) {
            return "[RMS] No active sources"
        }

        val sb = StringBuilder("[RMS] Active sources (${sources.size}):\n")
        for (src in sources.values.sortedByDescending { it.priority }) {
            sb.append("  - ID=${src.id}, Type=${src.javaClass.simpleName}, ")
            sb.append("Priority=${src.priority}, Mode=${src.mode}, ")
            sb.append("Finished=${src.isFinished()}\n")
        }
        return sb.toString()
    }

    /**
     * 重置参数
     */
    fun reset() {
        clear()
        // New ids start again at 1 and may equal earlier ones; records left by clear stay in
        // removedSources.
        nextId = 1
        SparkCore.LOGGER.debug("[RMS] Reset RootMotionSourceGroup")
    }
}
