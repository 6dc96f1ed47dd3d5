/*
 * Builds a static compound rigid body for one section from its blocks' collision boxes, and keeps
 * that body in or out of the physics world according to an active flag. The flags and the body
 * reference are volatile fields written by the caller. Every world change goes through
 * level.submitImmediateTask, whose task checks world membership before it adds or removes
 * anything. build can run again at any time: it replaces the body and, when the section is active,
 * swaps the new body in for the old one.
 */
package cn.tallenia.spark_core.physics.terrain

import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.phys.AABB
import cn.tallenia.spark_core.physics.body.name

/**
 * The static collision body of one 16x16x16 block section: one box per block collision box,
 * placed at the section's minimum corner. Built on the game thread; the body is added to and
 * removed from the world on the physics thread.
 */
class PhysicsChunkSection(
    private val level: PhysicsLevel,
    val sectionX: Int,
    val sectionY: Int,
    val sectionZ: Int,
) {
    val key: Long = SectionPos.asLong(sectionX, sectionY, sectionZ)
    /**
     * Spans 16 blocks on each axis starting at 16 * section; for example, sectionX -1 covers x
     * from -16 to 0.
     */
    val bounds: AABB = AABB(
        sectionX * 16.0, sectionY * 16.0, sectionZ * 16.0,
        sectionX * 16.0 + 16.0, sectionY * 16.0 + 16.0, sectionZ * 16.0 + 16.0,
    )

    @Volatile
    var body: PhysicsRigidBody? = null
        private set

    @Volatile
    var isBuilt: Boolean = false
        private set

    @Volatile
    var isActive: Boolean = false
        private set

    /** Number of block boxes in the current shape. */
    @Volatile
    var boxCount: Int = 0
        private set

    /** Reads the section's blocks and swaps in a new body (or none when the section is empty). */
    fun build() {
        val compound = CompoundCollisionShape()
        var boxes = 0
        for (x in 0 until 16) for (y in 0 until 16) for (z in 0 until 16) {
            val pos = BlockPos(sectionX * 16 + x, sectionY * 16 + y, sectionZ * 16 + z)
            val state = level.mcLevel.getBlockState(pos)
            for (box in level.blockShapeManager.boxesOf(state, pos)) {
                // Boxes are in block-local units; a full block from 0 to 1 gives half extents of
                // 0.5 and a child centred at x + 0.5.
                val half = Vector3f(
                    ((box.maxX - box.minX) / 2).toFloat(),
                    ((box.maxY - box.minY) / 2).toFloat(),
                    ((box.maxZ - box.minZ) / 2).toFloat(),
                )
                // Boxes with zero or negative thickness on any axis are skipped and not counted.
                if (half.x <= 0f || half.y <= 0f || half.z <= 0f) continue
                compound.addChildShape(
                    BoxCollisionShape(half),
                    (x + (box.minX + box.maxX) / 2).toFloat(),
                    (y + (box.minY + box.maxY) / 2).toFloat(),
                    (z + (box.minZ + box.maxZ) / 2).toFloat(),
                )
                boxes++
            }
        }
        // Child offsets are relative to the section's minimum corner, so the body is placed at
        // that corner; a section with no boxes gets no body.
        val newBody = if (boxes == 0) null else PhysicsRigidBody(compound, PhysicsRigidBody.massForStatic).apply {
            name = "section_${sectionX}_${sectionY}_${sectionZ}"
            owner = this@PhysicsChunkSection
            collisionGroup = PhysicsCollisionObject.COLLISION_GROUP_01
            setPhysicsLocation(Vector3f(sectionX * 16f, sectionY * 16f, sectionZ * 16f))
        }
        val oldBody = body
        body = newBody
        boxCount = boxes
        isBuilt = true
        // Captured now so the task uses the active state as it was at build time.
        val wasActive = isActive
        level.submitImmediateTask {
            // The old body is removed and the new one added in the same task, with the removal
            // first.
            if (oldBody != null && level.world.contains(oldBody)) level.world.removeCollisionObject(oldBody)
            if (wasActive && newBody != null && !level.world.contains(newBody)) level.world.addCollisionObject(newBody)
        }
    }

    fun activate() {
        if (isActive) return
        isActive = true
        val current = body ?: return
        level.submitImmediateTask {
            // Rechecked inside the task: if the section was deactivated or rebuilt in the
            // meantime, the stale body is not added.
            if (isActive && body === current && !level.world.contains(current)) level.world.addCollisionObject(current)
        }
    }

    fun deactivate() {
        if (!isActive) return
        isActive = false
        val current = body ?: return
        level.submitImmediateTask {
            // Removes the body captured at call time, even if build has replaced it since.
            if (level.world.contains(current)) level.world.removeCollisionObject(current)
        }
    }

    fun destroy() {
        // Deactivates first so the body is queued for removal while its reference is still held.
        deactivate()
        body?.owner = null
        body = null
        isBuilt = false
    }
}
