/*
 * Tracks a level's physics sections in a concurrent map keyed by packed section position, along
 * with a set of section keys waiting to be rebuilt and a loaded flag per chunk. Each call to
 * updateTerrain creates and builds the sections that the build boxes cover, then activates exactly
 * the built sections inside the activation boxes and deactivates all others. Chunk loads and block
 * changes add keys to the dirty set, which updateDirtySections drains by rebuilding those
 * sections. Unloading a chunk destroys its sections and drops them from the map.
 */
package cn.tallenia.spark_core.physics.terrain

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import net.minecraft.core.SectionPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.phys.AABB

/**
 * The terrain of a physics level as sections: sections inside the build boxes of a demand get a
 * body from their blocks, sections inside its activation boxes are in the world, all others are
 * taken out. A chunk counts as present when it was reported loaded, or, when never reported, when
 * the level has it.
 */
class PhysicsChunkManager(private val level: PhysicsLevel) {
    data class TerrainFrameStats(
        val builtSections: Int,
        val activatedSections: Int,
        val deactivatedSections: Int,
        val activeSections: Int,
    ) {
        val activationChanges: SectionActivationChanges get() = SectionActivationChanges(activatedSections, deactivatedSections)
    }

    data class Stats(
        val sections: Int,
        val builtSections: Int,
        val activeSections: Int,
        val dirtySections: Int,
        val reportedChunks: Int,
    )

    private val sections = ConcurrentHashMap<Long, PhysicsChunkSection>()
    private val dirtySections = ConcurrentHashMap.newKeySet<Long>()
    /**
     * True once a chunk is reported loaded and false once it is unloaded; chunks missing from the
     * map fall back to the level's own check.
     */
    private val chunkPresence = ConcurrentHashMap<Long, Boolean>()

    val stats: Stats
        get() = Stats(
            sections = sections.size,
            builtSections = sections.values.count { it.isBuilt },
            activeSections = sections.values.count { it.isActive },
            dirtySections = dirtySections.size,
            reportedChunks = chunkPresence.size,
        )

    fun onChunkLoaded(pos: ChunkPos, chunk: ChunkAccess?) {
        chunkPresence[pos.toLong()] = true
        // Only sections that already exist in this chunk column are queued; new sections are
        // created by updateTerrain.
        sections.values.filter { it.sectionX == pos.x && it.sectionZ == pos.z }.forEach { dirtySections += it.key }
    }

    fun onChunkUnloaded(pos: ChunkPos) {
        chunkPresence[pos.toLong()] = false
        // Each section in the column is taken out of the world through destroy, dropped from the
        // map, and loses any pending rebuild.
        sections.values.filter { it.sectionX == pos.x && it.sectionZ == pos.z }.forEach {
            it.destroy()
            sections.remove(it.key)
            dirtySections -= it.key
        }
    }

    /** Marks the section holding a changed block for rebuilding. */
    fun markDirty(blockX: Int, blockY: Int, blockZ: Int) {
        val key = SectionPos.asLong(
            SectionPos.blockToSectionCoord(blockX),
            SectionPos.blockToSectionCoord(blockY),
            SectionPos.blockToSectionCoord(blockZ),
        )
        // Changes in sections that were never created are ignored; such a section reads the
        // current blocks when it is first built.
        if (sections.containsKey(key)) dirtySections += key
    }

    fun updateDirtySections() {
        // Takes a snapshot and removes only those keys, so keys marked after the snapshot stay
        // queued for the next call.
        val keys = dirtySections.toList()
        dirtySections.removeAll(keys.toSet())
        keys.forEach { sections[it]?.build() }
    }

    fun updateBuildAndActivation(boxes: List<AABB>): TerrainFrameStats = updateTerrain(TerrainDemand.shared(boxes))

    fun updateTerrain(demand: TerrainDemand): TerrainFrameStats {
        var built = 0
        for (box in demand.buildBoxes) {
            forEachSection(box) { x, y, z ->
                val key = SectionPos.asLong(x, y, z)
                // Sections are created on first demand and then kept; they are built once here,
                // and later rebuilds come only from the dirty set.
                val section = sections.getOrPut(key) { PhysicsChunkSection(level, x, y, z) }
                if (!section.isBuilt) {
                    section.build()
                    built++
                }
            }
        }
        val wanted = HashSet<Long>()
        for (box in demand.activationBoxes) {
            forEachSection(box) { x, y, z -> wanted += SectionPos.asLong(x, y, z) }
        }
        var activated = 0
        var deactivated = 0
        sections.values.forEach { section ->
            val shouldBeActive = section.key in wanted && section.isBuilt
            if (shouldBeActive && !section.isActive) {
                section.activate()
                activated++
            } else if (!shouldBeActive && section.isActive) {
                section.deactivate()
                deactivated++
            }
        }
        return TerrainFrameStats(built, activated, deactivated, sections.values.count { it.isActive })
    }

    private fun forEachSection(box: AABB, action: (Int, Int, Int) -> Unit) {
        val minY = level.mcLevel.minBuildHeight
        // maxBuildHeight is exclusive, so the highest usable block row is one below it.
        val maxY = level.mcLevel.maxBuildHeight - 1
        // Floors before converting to Int so negative coordinates round down: -0.5 becomes block
        // -1, which is in section -1.
        fun section(coordinate: Double) = SectionPos.blockToSectionCoord(floor(coordinate).toInt())
        // The vertical range is clamped to the build height. Example: with minBuildHeight -64 and
        // a box minY of -100, y0 is section -4.
        val y0 = section(maxOf(box.minY, minY.toDouble()))
        val y1 = section(minOf(box.maxY, maxY.toDouble()))
        for (x in section(box.minX)..section(box.maxX)) {
            for (z in section(box.minZ)..section(box.maxZ)) {
                // Columns of absent chunks get no sections, so neither building nor activation
                // reaches them.
                if (!isChunkPresent(x, z)) continue
                for (y in y0..y1) action(x, y, z)
            }
        }
    }

    private fun isChunkPresent(chunkX: Int, chunkZ: Int): Boolean =
        chunkPresence[ChunkPos.asLong(chunkX, chunkZ)] ?: level.mcLevel.hasChunk(chunkX, chunkZ)

    fun destroy() {
        sections.values.forEach { it.destroy() }
        sections.clear()
        dirtySections.clear()
        chunkPresence.clear()
    }
}
