/*
 * Records, for each graph ID, where its current definition came from and, when it replaced an
 * earlier one, the source it displaced. Every write takes mutationLock, copies the current maps,
 * edits the copies and publishes a new immutable Snapshot, so readers never lock and never see a
 * half-applied change. registerSource adds one entry at a time, while replacePackSnapshot swaps
 * the whole Pack layer in one step. Each getter reads currentSnapshot on its own, so a caller that
 * needs sources and overrides to agree should take snapshot() once.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

import net.minecraft.resources.ResourceLocation
import java.util.Collections

/**
 * 图系统注册表元数据
 * 用于跟踪图定义的来源和覆盖情况
 */
object GraphRegistryMetadata {
    /**
     * Serializes the writers, so two copy-and-publish sequences cannot start from the same
     * snapshot and lose one of their changes.
     */
    private val mutationLock = Any()

    /**
     * 表示单个图定义的来源
     */
    sealed class GraphSource {
        data object Vanilla : GraphSource()
        data class Pack(val packId: String, val moduleId: String) : GraphSource() {
            override fun toString(): String = "Pack[$packId/$moduleId]"
        }
    }

    /**
     * 元数据快照。整个映射一次性发布，避免出现半提交状态。
     */
    data class Snapshot(
        val sources: Map<ResourceLocation, GraphSource>,
        val overrides: Map<ResourceLocation, GraphSource>,
    )

    /**
     * Volatile makes a snapshot published under the lock visible to reader threads that never take
     * it.
     */
    @Volatile
    private var currentSnapshot = Snapshot(emptyMap(), emptyMap())

    fun snapshot(): Snapshot = currentSnapshot

    /**
     * 注册图的来源信息
     * @param graphId 图的资源位置 ID
     * @param source 图的来源
     * @param isOverride 是否是覆盖（true 表示在注册前已有同 ID 的定义）
     */
    fun registerSource(graphId: ResourceLocation, source: GraphSource, isOverride: Boolean = false) {
        synchronized(mutationLock) {
            val before = currentSnapshot
            val sources = LinkedHashMap(before.sources)
            val overrides = LinkedHashMap(before.overrides)
            // The displaced source is recorded only when the caller says so and an entry already
            // exists. Repeated overrides keep the latest one: Vanilla, then Pack A, then Pack B
            // leaves Pack A in overrides.
            if (isOverride) {
                before.sources[graphId]?.let { overrides[graphId] = it }
            }
            sources[graphId] = source
            currentSnapshot = Snapshot(
                immutableMap(sources),
                immutableMap(overrides),
            )
        }
    }

    /**
     * 原子地替换全部 Pack 来源；非 Pack 来源保留，被 Pack 覆盖时记入 overrides。
     */
    internal fun replacePackSnapshot(packSources: Map<ResourceLocation, GraphSource.Pack>) {
        synchronized(mutationLock) {
            val before = currentSnapshot
            // Taken from the pre-change snapshot, so the loop below sees exactly the Pack entries
            // from the last publish.
            val previousPackIds = before.sources
                .filterValues { it is GraphSource.Pack }
                .keys

            val sources = LinkedHashMap(before.sources)
            val overrides = LinkedHashMap(before.overrides)
            // Every old Pack entry is dropped first, so a Pack graph absent from packSources
            // disappears, or falls back to the source it overrode, rather than lingering from the last reload.
            previousPackIds.forEach { graphId ->
                val original = overrides.remove(graphId)
                if (original != null) sources[graphId] = original else sources.remove(graphId)
            }
            packSources.forEach { (graphId, source) ->
                val previous = before.sources[graphId]
                // When the previous source is itself a Pack, its own displaced source is the real
                // original. For example, Vanilla overridden by Pack[a/m] and then reloaded with
                // Pack[b/m] keeps Vanilla in overrides, not Pack[a/m].
                val originalSource = if (previous is GraphSource.Pack) {
                    before.overrides[graphId]
                } else {
                    previous
                }
                originalSource?.let { overrides[graphId] = it }
                sources[graphId] = source
            }
            currentSnapshot = Snapshot(
                immutableMap(sources),
                immutableMap(overrides),
            )
        }
    }

    /**
     * 获取当前发布的 Pack 图集合。
     */
    internal fun getPackGraphIds(): Set<ResourceLocation> =
        currentSnapshot.sources
            .filterValues { it is GraphSource.Pack }
            .keys

    /**
     * 获取图的来源信息
     */
    fun getSource(graphId: ResourceLocation): GraphSource? = currentSnapshot.sources[graphId]

    /**
     * 获取所有注册的图来源
     */
    fun getAllSources(): Map<ResourceLocation, GraphSource> = currentSnapshot.sources

    /**
     * 获取覆盖信息（显示哪些图被覆盖了及其来源）
     */
    fun getOverrides(): Map<ResourceLocation, GraphSource> = currentSnapshot.overrides

    /**
     * 检查某个图是否被覆盖过
     */
    fun isOverridden(graphId: ResourceLocation): Boolean = currentSnapshot.overrides.containsKey(graphId)

    /**
     * 清空所有元数据
     */
    internal fun clear() {
        // Resets both maps in a single publish, so readers see either the old snapshot or an empty
        // one.
        synchronized(mutationLock) { currentSnapshot = Snapshot(emptyMap(), emptyMap()) }
    }

    /**
     * 生成调试报告
     */
    fun generateDebugReport(): String {
        // Read once, so every section of the report describes the same publish.
        val snapshot = currentSnapshot
        val sources = snapshot.sources
        val overrides = snapshot.overrides
        val builder = StringBuilder()
        builder.appendLine("====== Parallel Graph Registry Debug Report ======")
        builder.appendLine("Total Graphs: ${sources.size}")
        builder.appendLine()

        builder.appendLine("--- Registered Graphs ---")
        // Sorted by the ID's string form so the listing is stable. The overrides section below
        // follows insertion order instead.
        sources.entries.sortedBy { it.key.toString() }.forEach { (id, source) ->
            val overrideInfo = if (overrides.containsKey(id)) " [OVERRODE: ${overrides[id]}]" else ""
            builder.appendLine("  $id -> $source$overrideInfo")
        }

        if (overrides.isNotEmpty()) {
            builder.appendLine()
            builder.appendLine("--- Overrides ---")
            overrides.forEach { (id, originalSource) ->
                builder.appendLine("  $id: $originalSource -> ${sources[id]}")
            }
        }

        builder.appendLine("====== End of Report ======")
        return builder.toString()
    }

    /**
     * Copies before wrapping, so later edits to the builder maps cannot show through a published
     * snapshot. LinkedHashMap keeps the insertion order.
     */
    private fun <K, V> immutableMap(values: Map<K, V>): Map<K, V> =
        Collections.unmodifiableMap(LinkedHashMap(values))
}
