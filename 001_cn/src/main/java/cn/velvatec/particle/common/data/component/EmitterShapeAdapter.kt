package cn.velvatec.particle.common.data.component

import cn.velvatec.particle.client.ParticleMolangEnvironment
import cn.velvatec.particle.common.data.IComponentDefinition
import cn.velvatec.particle.common.data.component.shape.EmitterShapeDirection
import cn.velvatec.particle.common.data.component.shape.EmitterShapeDisc
import cn.velvatec.particle.common.data.component.shape.EmitterShapeEntityAABB
import cn.velvatec.particle.common.data.component.shape.EmitterShapeSphere
import java.util.Random
import kotlin.math.PI
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Where an emitter's shape places a new particle (in emitter space) and which way it starts.
 * Point and custom shapes place it at the offset; spheres, discs and entity boxes spread it around
 * the offset, in the volume or on the surface.
 */
abstract class EmitterShapeAdapter(
    private val offset: Array<String>,
    private val direction: EmitterShapeDirection,
) : IComponentDefinition {
    override fun order(): Int = -1000

    fun getOffset(): Array<String> = offset

    fun getDirection(): EmitterShapeDirection = direction

    /**
     * Returns x, y, z of the position and then x, y, z of the unit direction; [boxHalfSize] is the
     * bound entity's half size for entity box shapes.
     */
    fun sample(env: ParticleMolangEnvironment, random: Random, boxHalfSize: FloatArray = FloatArray(3)): FloatArray {
        // The offset is evaluated again on every sample, not once per emitter.
        val center = env.evalVec3(offset)
        val local = when (this) {
            is EmitterShapeSphere -> {
                val radius = env.eval(radius)
                val unit = randomUnit(random)
                // The cube root keeps the volume evenly filled. With radius 2 and a draw of 0.125,
                // the distance is 2 × 0.5 = 1.
                val distance = if (isSurfaceOnly) radius else radius * cbrt(random.nextFloat())
                FloatArray(3) { unit[it] * distance }
            }
            is EmitterShapeDisc -> {
                val radius = env.eval(radius)
                val angle = random.nextFloat() * 2 * PI
                // The square root keeps the disc evenly covered by area. Surface mode puts every
                // particle on the rim.
                val distance = if (isSurfaceOnly) radius else radius * sqrt(random.nextFloat())
                inPlane(env.evalVec3(planeNormal), (cos(angle) * distance).toFloat(), (sin(angle) * distance).toFloat())
            }
            is EmitterShapeEntityAABB -> random.nextInt(3).let { face -> FloatArray(3) { axis ->
                val half = boxHalfSize[axis]
                // Surface mode pins the randomly chosen axis to one of its two faces, while the
                // other axes spread across the box.
                if (isSurfaceOnly && axis == face) (if (random.nextBoolean()) half else -half)
                else (random.nextFloat() * 2 - 1) * half
            } }
            else -> FloatArray(3)
        }
        val position = FloatArray(3) { center[it] + local[it] }
        // Outwards and inwards follow the point's offset from the centre, so a point or custom
        // shape gives no direction of its own.
        val dir = when (direction.kind) {
            EmitterShapeDirection.Kind.VECTOR -> env.evalVec3(direction.vector)
            EmitterShapeDirection.Kind.OUTWARDS -> local
            EmitterShapeDirection.Kind.INWARDS -> FloatArray(3) { -local[it] }
        }
        val length = sqrt(dir.sumOf { (it * it).toDouble() }).toFloat()
        // A zero-length direction, such as outwards from a point shape, becomes a random unit
        // vector instead of a division by zero.
        val unit = if (length > 1e-6f) FloatArray(3) { dir[it] / length } else randomUnit(random)
        return position + unit
    }

    private fun randomUnit(random: Random): FloatArray {
        // An even z in [-1, 1] with an even angle spreads directions evenly over the sphere.
        val z = random.nextFloat() * 2 - 1
        val angle = random.nextFloat() * 2 * PI
        val r = sqrt(1 - z * z)
        return floatArrayOf((r * cos(angle)).toFloat(), z, (r * sin(angle)).toFloat())
    }

    /**
     * A point at (a, b) in the plane through the origin with the given normal.
     */
    private fun inPlane(normal: FloatArray, a: Float, b: Float): FloatArray {
        val length = sqrt(normal.sumOf { (it * it).toDouble() }).toFloat()
        // A zero normal falls back to straight up.
        val n = if (length > 1e-6f) FloatArray(3) { normal[it] / length } else floatArrayOf(0f, 1f, 0f)
        // The helper axis must not lie close to the normal, or the cross product would shrink
        // toward zero.
        val helper = if (kotlin.math.abs(n[1]) < 0.9f) floatArrayOf(0f, 1f, 0f) else floatArrayOf(1f, 0f, 0f)
        val u = cross(helper, n).let { v -> val l = sqrt(v.sumOf { (it * it).toDouble() }).toFloat(); FloatArray(3) { v[it] / l } }
        val w = cross(n, u)
        return FloatArray(3) { u[it] * a + w[it] * b }
    }

    private fun cross(a: FloatArray, b: FloatArray) =
        floatArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])
}
