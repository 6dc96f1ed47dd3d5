package cn.tallenia.spark_core.physics.mesh

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * The eight corners of a box shape (scaled half extents) and its twelve edges as pairs of corner
 * indices.
 */
class BoxShapeMesh {
    private val vertices = Array(8) { Vector3f() }

    /**
     * Edges 0-3 run around the -z face, 4-7 around the +z face, and 8-11 join corner i to corner
     * i+4 along z.
     */
    val edgesOrder: IntArray = intArrayOf(
        0, 1, 1, 3, 3, 2, 2, 0,
        4, 5, 5, 7, 7, 6, 6, 4,
        0, 4, 1, 5, 2, 6, 3, 7,
    )

    /** Corner i has x = +half when bit 0 is set, y when bit 1, z when bit 2. */
    fun update(shape: BoxCollisionShape): BoxShapeMesh {
        // Scale is applied to the half extents, so the corners match the scaled shape.
        val half = shape.getHalfExtents(null).mult(shape.getScale(null))
        for (i in 0 until 8) {
            vertices[i].set(
                if (i and 1 != 0) half.x else -half.x,
                if (i and 2 != 0) half.y else -half.y,
                if (i and 4 != 0) half.z else -half.z,
            )
        }
        return this
    }

    /**
     * Returns a new vector on each call and leaves the stored corner unchanged.
     */
    fun getWorldVertexPosition(index: Int, transform: Matrix4f): Vector3f = transform.transformPosition(vertices[index], Vector3f())
}
