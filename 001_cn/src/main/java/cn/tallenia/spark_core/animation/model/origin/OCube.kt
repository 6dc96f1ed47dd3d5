package cn.tallenia.spark_core.animation.model.origin

import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * A box of a bone, in model units (blocks): its lowest corner [originPos], its [size], grown by
 * [inflate] on each side, and turned by [rotation] (radians, Z-Y-X) about [pivot].
 */
data class OCube(
    val originPos: Vec3,
    val size: Vec3,
    val pivot: Vec3 = Vec3.ZERO,
    val rotation: Vec3 = Vec3.ZERO,
    val inflate: Double = 0.0,
) {
    /** The bone holding this cube; set when the model is built. */
    var rootBone: OBone? = null

    /**
     * Turns the cube about its own pivot: move the pivot to the origin, rotate, then move back.
     */
    private fun localMatrix(): Matrix4f = Matrix4f()
        .translate(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
        .rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())
        .translate(-pivot.x.toFloat(), -pivot.y.toFloat(), -pivot.z.toFloat())

    /** The cube's centre after its own rotation, carried through [matrix]. */
    fun getTransformedCenter(matrix: Matrix4f): Vector3f {
        // For example, origin (0,0,0) with size (0.5,1,0.5) gives centre (0.25,0.5,0.25). Inflate
        // grows every side equally, so the centre does not move.
        val center = originPos.add(size.scale(0.5))
        // matrix is copied, so the caller's matrix is left unchanged.
        return Matrix4f(matrix).mul(localMatrix())
            .transformPosition(Vector3f(center.x.toFloat(), center.y.toFloat(), center.z.toFloat()))
    }

    /** The cube's rotation combined with the rotation of [matrix]. */
    fun getTransformedRotation(matrix: Matrix4f): Quaternionf =
        Matrix4f(matrix).mul(localMatrix()).getNormalizedRotation(Quaternionf())
}
