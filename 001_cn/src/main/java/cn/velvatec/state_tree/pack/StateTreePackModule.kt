/*
 * Loads SCXML state-tree definitions from packs on the server and records each file that parses as
 * either a generic tree or a tree bound to one entity UUID. onStart clears every index, read is
 * called once per pack file and routes it by its first path segment, and onFinish starts bound
 * trees for entities already present in some level. Trees for absent entities are kept in
 * pendingEntityDefs until tryStartFor drains them. Every entry point returns early on the client
 * side.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.storage.state_tree.StateTreeStorageService
import cn.tallenia.spark_core.pack.graph.SparkPackage
import cn.tallenia.spark_core.pack.modules.SparkPackModule
import cn.tallenia.spark_core.pack.modules.SparkPackModule.OverlayCollectContext
import java.util.UUID
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks

object StateTreePackModule : SparkPackModule {
    override val id = "state_tree"
    private val logger = DbeNpc.logger("StateTreePackModule")

    // 未存活实体的延迟列表，后续 tryStartFor 可在实体创建后拉起。
    private val pendingEntityDefs = linkedMapOf<UUID, MutableList<ResourceLocation>>()
    /**
     * Entity UUID to tree ids read from entities/<uuid>/...; the same id can appear twice, so
     * readers call distinct.
     */
    private val entityIndex = linkedMapOf<UUID, MutableList<ResourceLocation>>()
    /**
     * Generic tree ids in read order; may hold duplicates until getExistingGenericDefs rewrites
     * it.
     */
    private val genericIndex = mutableListOf<ResourceLocation>()

    /**
     * Returns a copy, so callers cannot change the index.
     */
    fun getEntityDefs(entityId: UUID): List<ResourceLocation> = entityIndex[entityId]?.toList().orEmpty()

    fun getGenericDefs(): List<ResourceLocation> = genericIndex.toList()

    // 仅返回仍存在于定义仓库中的通用树（排除旧版默认树），顺带清理 index 中的脏数据。
    fun getExistingGenericDefs(): List<ResourceLocation> {
        val existing = genericIndex
            .filterNot { StateTreeIdRules.isLegacyDefaultTree(it) }
            .filter { StateTreeDefinitionRepository.contains(it) }
            .distinct()
        // Compares against the distinct size, so duplicates alone do not cause a rewrite; a
        // rewrite also removes duplicates.
        if (existing.size != genericIndex.distinct().size) {
            genericIndex.clear()
            genericIndex.addAll(existing)
        }
        return existing
    }

    fun drainPendingFor(entityId: UUID): List<ResourceLocation> {
        // Removing the entry means deferred ids are handed out only once per entity.
        return pendingEntityDefs.remove(entityId)?.toList().orEmpty()
    }

    /**
     * Example: bound [a, b] and pending [b] starts a and b once each and counts only the starts
     * that returned true; pending ids are drained even if their start fails.
     */
    fun tryStartFor(entity: Entity): Int {
        var started = 0
        (getEntityDefs(entity.uuid) + drainPendingFor(entity.uuid)).distinct().forEach { id ->
            if (StateTreeBridgeService.start(entity, id, "overlay:$id")) started++
        }
        return started
    }

    override fun onStart(isClientSide: Boolean) {
        if (isClientSide) return
        // Reset before each load so ids from an earlier load do not carry over.
        pendingEntityDefs.clear()
        entityIndex.clear()
        genericIndex.clear()
    }

    override fun collectOverlayEntries(context: OverlayCollectContext): Map<String, ByteArray> {
        if (context.isClientSide) return emptyMap()
        // Three roots are scanned: the module's own scxml folder, the shared overlay scxml folder
        // and, when a level root exists, its dbe_npc/scxml; roots that point to the same
        // normalized path are searched once.
        val roots = buildList {
            add(context.overlayRoot.resolve(id).resolve("scxml"))
            add(context.overlayRoot.resolve("scxml"))
            context.levelRoot?.let { add(it.resolve("dbe_npc").resolve("scxml")) }
        }.distinctBy { it.toAbsolutePath().normalize() }
        return StateTreeStorageService.collectScxmlEntries(roots)
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: SparkPackage,
        isClientSide: Boolean,
    ) {
        if (isClientSide) return
        if (!fileName.endsWith(".scxml", ignoreCase = true)) return
        if (pathSegments.isEmpty()) return

        // Files under any other top-level folder are ignored.
        when (pathSegments.first()) {
            "state_trees" -> readGeneric(pathSegments, fileName, content)
            "entities" -> readEntityBound(pathSegments, fileName, content)
        }
    }

    private fun readGeneric(pathSegments: List<String>, fileName: String, content: ByteArray) {
        val id = genericId(pathSegments, fileName)
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        if (parseAndRegister(id, content)) {
            genericIndex.add(id)
        }
    }

    private fun readEntityBound(pathSegments: List<String>, fileName: String, content: ByteArray) {
        if (pathSegments.size < 2) return
        // The second segment must parse as a UUID, otherwise the file is skipped.
        val entityId = runCatching { UUID.fromString(pathSegments[1]) }.getOrNull() ?: return
        // The id keeps the whole path, e.g. entities/<uuid>/idle.scxml becomes
        // dbe_npc:entities/<uuid>/idle.
        val id = entityId(pathSegments, fileName)
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        if (parseAndRegister(id, content)) {
            entityIndex.getOrPut(entityId) { mutableListOf() }.add(id)
        }
    }

    private fun genericId(pathSegments: List<String>, fileName: String): ResourceLocation {
        val relative = (pathSegments + fileName).joinToString("/").removeSuffix(".scxml")
        return ResourceLocation.fromNamespaceAndPath("dbe_npc", relative)
    }

    private fun entityId(pathSegments: List<String>, fileName: String): ResourceLocation {
        val relative = (pathSegments + fileName).joinToString("/").removeSuffix(".scxml")
        return ResourceLocation.fromNamespaceAndPath("dbe_npc", relative)
    }

    private fun parseAndRegister(id: ResourceLocation, content: ByteArray): Boolean {
        // Success means parseStateTreeBytes did not throw; a failure is logged with its message
        // and the file is not indexed.
        return runCatching {
            StateTreeDefinitionLoader.parseStateTreeBytes(id, content)
        }.onFailure { e ->
            logger.warn("skip invalid state-tree {}: {}", id, e.message)
        }.isSuccess
    }

    override fun onFinish(isClientSide: Boolean) {
        if (isClientSide) return
        // With no running server, nothing is started and nothing is logged.
        val server = ServerLifecycleHooks.getCurrentServer() ?: return
        startEntityBoundTrees(server)
        if (genericIndex.isNotEmpty() || entityIndex.isNotEmpty()) {
            logger.info(
                "loaded state-tree definitions generic={} entityBound={}",
                genericIndex.distinct().size,
                entityIndex.values.sumOf { it.distinct().size },
            )
        }
    }

    private fun startEntityBoundTrees(server: MinecraftServer) {
        entityIndex.forEach { (entityId, ids) ->
            val entity = server.allLevels.firstNotNullOfOrNull { level -> level.getEntity(entityId) }
            if (entity == null) {
                // Replaces any earlier pending list for this UUID.
                pendingEntityDefs[entityId] = ids.toMutableList()
                return@forEach
            }
            ids.distinct().forEach { id ->
                StateTreeBridgeService.start(entity, id, "overlay:$id")
            }
        }
    }
}
