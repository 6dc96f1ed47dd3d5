package cn.tallenia.spark_core.util.math

import com.jme3.bounding.BoundingBox
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import net.minecraft.util.Mth
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3d
import org.joml.Vector3f

/**
 * Conversions between the vector, rotation and matrix types of Minecraft, JOML and Bullet, and
 * small vector operators. Euler angles are radians in Z-Y-X order, the order of
 * `Quaternionf.rotateZYX(z, y, x)` and `Matrix4f.rotateZYX`.
 */

fun Vector3f.toVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

fun Vector3d.toVec3(): Vec3 = Vec3(x, y, z)

fun com.jme3.math.Vector3f.toVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

fun com.jme3.math.Vector3f.toVector3f(): Vector3f = Vector3f(x, y, z)

fun Vector3d.toVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

/** The Bullet vector as a JOML vector. */
@JvmName("bulletToVector3f")
fun toVector3f(v: com.jme3.math.Vector3f): Vector3f = Vector3f(v.x, v.y, v.z)

/** Euler angles (radians, Z-Y-X) of this rotation. */
fun Quaternionf.toEuler(): Vector3f = getEulerAnglesZYX(Vector3f())

/**
 * Components are copied by name, so order differences between the constructors do not matter.
 */
fun Quaternion.toQuaternionf(): Quaternionf = Quaternionf(x, y, z, w)

fun Quaternionf.toBQuaternion(): Quaternion = Quaternion(x, y, z, w)

/**
 * A float constant, so float input keeps float precision.
 */
fun Float.toRadians(): Float = this * Mth.DEG_TO_RAD

fun Double.toRadians(): Double = Math.toRadians(this)

fun com.jme3.math.Matrix4f.toMatrix4f(): Matrix4f {
    // Bullet matrices are row-major (mRC); JOML's constructor takes columns.
    return Matrix4f(
        m00, m10, m20, m30,
        m01, m11, m21, m31,
        m02, m12, m22, m32,
        m03, m13, m23, m33,
    )
}

fun BoundingBox.toAABB(): AABB {
    // Passing null makes jME allocate new vectors.
    val min = getMin(null)
    val max = getMax(null)
    return AABB(min.x.toDouble(), min.y.toDouble(), min.z.toDouble(), max.x.toDouble(), max.y.toDouble(), max.z.toDouble())
}

/** Blends from this transform to [other] by [t] (translation and scale linearly, rotation by slerp). */
fun Transform.lerp(other: Transform, t: Float): Transform = Transform().also { it.interpolateTransforms(this, other, t) }

operator fun Vec3.minus(other: Vec3): Vec3 = subtract(other)

operator fun Vec3.plus(other: Vec3): Vec3 = add(other)

operator fun Vec3.times(scale: Double): Vec3 = scale(scale)

/**
 * Blends rotation angles (radians) by the shortest way round on each axis, e.g. from 3.0 to -3.0
 * goes through PI and not back through 0.
 */
fun Vec3.rotLerp(target: Vec3, progress: Double): Vec3 {
    fun wrap(a: Double): Double {
        // From 3.0 to -3.0: -6.0 + π gives -2.858. The remainder stays -2.858; adding 2π gives
        // 3.425; minus π gives 0.283. The step goes +0.283 through π.
        var d = (a + Math.PI) % (2 * Math.PI)
        // Kotlin's % keeps the dividend's sign, so negatives are shifted into 0..2π. A difference
        // of exactly π comes out as -π.
        if (d < 0) d += 2 * Math.PI
        return d - Math.PI
    }
    // The result is not wrapped back into -π..π, e.g. it may reach 3.283.
    return Vec3(
        x + wrap(target.x - x) * progress,
        y + wrap(target.y - y) * progress,
        z + wrap(target.z - z) * progress,
    )
}
