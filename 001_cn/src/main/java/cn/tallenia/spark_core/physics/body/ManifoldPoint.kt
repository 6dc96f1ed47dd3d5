package cn.tallenia.spark_core.physics.body

import com.jme3.bullet.collision.ManifoldPoints
import com.jme3.math.Vector3f

/** One side ([index] 0 = body A, 1 = body B) of a native contact point. Valid only during the contact callback. */
class ManifoldPoint(val id: Long, val index: Int) {
    fun getPositionWorld(): Vector3f {
        val store = Vector3f()
        // Returns a new vector each call; any index other than 0 reads body B's side.
        if (index == 0) ManifoldPoints.getPositionWorldOnA(id, store) else ManifoldPoints.getPositionWorldOnB(id, store)
        return store
    }

    /**
     * The normal is always given on B, whichever side this is.
     */
    fun getNormalWorldOnB(): Vector3f = Vector3f().also { ManifoldPoints.getNormalWorldOnB(id, it) }

    /**
     * Negative means the bodies overlap.
     */
    fun getDistance(): Float = ManifoldPoints.getDistance1(id)
}
