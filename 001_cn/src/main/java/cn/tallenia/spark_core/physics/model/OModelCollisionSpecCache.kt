/*
 * Builds Bullet compound shapes from an OModel's cubes, one shape per bone that has valid cubes,
 * and caches the result per ModelIndex. get reuses a cached entry only when it holds the same
 * OModel object. Otherwise it recompiles and replaces the entry. compile walks the bones in map
 * order and drops near-flat cubes. It then stops adding bones or cubes once the per-entity,
 * per-bone or per-model limit is reached, and marks the result truncated. A result with no bones
 * is never stored and evicts any older entry.
 */
package cn.tallenia.spark_core.physics.model

import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OCube
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.physics.toBVector3f
import cn.tallenia.spark_core.util.math.toBQuaternion

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.math.Matrix3f
import com.jme3.math.Vector3f

import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs
import kotlin.math.max

import org.joml.Matrix4f

/**
 * OModel 碰撞外形规格缓存。
 *
 * 按 cube 生成盒体，而不是把整根骨骼近似成一个长方体。
 */
object OModelCollisionSpecCache {

    const val BODY_PREFIX: String = "omodel:"
    const val MAX_BODIES_PER_ENTITY: Int = 32
    const val MAX_CHILDREN_PER_BONE: Int = 32
    const val MAX_CUBES_PER_MODEL: Int = 128

    private data class CacheEntry(
        val model: OModel,
        val spec: OModelCollisionSpec
    )

    private val cache = ConcurrentHashMap<ModelIndex, CacheEntry>()

    fun get(modelIndex: ModelIndex, model: OModel): OModelCollisionSpec {
        val cached = cache[modelIndex]
        /**
         * The check uses reference equality, so an equal but distinct model object still triggers
         * a recompile.
         */
        if (cached != null && cached.model === model) {
            return cached.spec
        }

        val spec = compile(modelIndex, model)
        if (shouldCache(spec)) {
            cache[modelIndex] = CacheEntry(model, spec)
        } else {
            cache.remove(modelIndex)
        }
        return spec
    }

    fun clear() {
        cache.clear()
    }

    private fun compile(modelIndex: ModelIndex, model: OModel): OModelCollisionSpec {
        val bones = mutableListOf<BoneCollisionSpec>()
        var sourceBoneCount = 0
        var sourceCubeCount = 0
        var totalCubeCount = 0
        var truncated = false

        model.bones.values.forEach { bone ->
            val validCubes = bone.cubes.filter { it.isValidCube() }
            if (validCubes.isEmpty()) return@forEach

            // These counts are taken before the limit checks, so the source totals also include
            // bones that are skipped later.
            sourceBoneCount++
            sourceCubeCount += validCubes.size

            if (bones.size >= MAX_BODIES_PER_ENTITY) {
                truncated = true
                return@forEach
            }

            val remainingModelCubes = MAX_CUBES_PER_MODEL - totalCubeCount
            if (remainingModelCubes <= 0) {
                truncated = true
                return@forEach
            }

            // For example, with 120 cubes already kept, a bone with 20 valid cubes gets min(32, 8)
            // = 8 cubes, and truncated is set.
            val maxCubes = minOf(MAX_CHILDREN_PER_BONE, remainingModelCubes)
            val cubes = validCubes.take(maxCubes)
            if (cubes.size < validCubes.size) {
                truncated = true
            }
            if (cubes.isEmpty()) return@forEach

            bones.add(BoneCollisionSpec(bone.name, compileBoneShape(cubes), cubes.size))
            totalCubeCount += cubes.size
        }

        return OModelCollisionSpec(modelIndex, bones, totalCubeCount, sourceBoneCount, sourceCubeCount, truncated)
    }

    private fun shouldCache(spec: OModelCollisionSpec): Boolean = spec.bones.isNotEmpty()

    private fun OCube.isValidCube(): Boolean {
        // A cube is valid only if the absolute value of each of its three sizes is above 1.0E-4,
        // so negative sizes still pass.
        return abs(size.x) > FLAT_CUBE_EPSILON && abs(size.y) > FLAT_CUBE_EPSILON && abs(size.z) > FLAT_CUBE_EPSILON
    }

    private fun compileBoneShape(cubes: List<OCube>): CompoundCollisionShape {
        val shape = CompoundCollisionShape(cubes.size)
        cubes.forEach { cube ->
            shape.addChildShape(
                BoxCollisionShape(cubeHalfExtents(cube)),
                cube.getTransformedCenter(Matrix4f()).toBVector3f(),
                cubeRotation(cube)
            )
        }
        return shape
    }

    private fun cubeHalfExtents(cube: OCube): Vector3f {
        // Each half extent is half the absolute size plus inflate, floored at MIN_HALF_EXTENT;
        // size 2 with inflate 0.1 gives 1.1, and a negative inflate cannot shrink the box to zero
        // or below.
        return Vector3f(
            max((abs(cube.size.x) * 0.5f + cube.inflate).toFloat(), MIN_HALF_EXTENT),
            max((abs(cube.size.y) * 0.5f + cube.inflate).toFloat(), MIN_HALF_EXTENT),
            max((abs(cube.size.z) * 0.5f + cube.inflate).toFloat(), MIN_HALF_EXTENT)
        )
    }

    private fun cubeRotation(cube: OCube): Matrix3f {
        // The rotation goes through a quaternion to reach the Matrix3f form that addChildShape
        // takes.
        return cube.getTransformedRotation(Matrix4f()).toBQuaternion().toRotationMatrix()
    }

    const val FLAT_CUBE_EPSILON = 1.0E-4
    private const val MIN_HALF_EXTENT = 1.0E-4f
}
