/*
 * Keyframe transform holding position, rotation and scale, which can be interpolated and moved
 * between local and parent space. Position and scale blend linearly, while rotation goes through
 * rotLerp. Parent composition scales the child position by the parent scale and adds rotations per
 * axis, without rotating the position.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.util.math.rotLerp
import net.minecraft.world.phys.Vec3

/**
 * 关键帧的动画数据
 */
data class KeyAnimData(
    val position: Vec3 = Vec3.ZERO,
    val rotation: Vec3 = Vec3.ZERO,
    val scale: Vec3 = Vec3(1.0, 1.0, 1.0)
) {

    /**
     * A progress of 0.5 between scales 1 and 3 gives 2.
     */
    fun lerp(target: KeyAnimData, progress: Double): KeyAnimData {
        return KeyAnimData(
            position.lerp(target.position, progress),
            rotation.rotLerp(target.rotation, progress),
            scale.lerp(target.scale, progress)
        )
    }

    /**
     * 转换成父级坐标系
     */
    fun applyParentTransform(parent: KeyAnimData): KeyAnimData {
        // With parent position (1,0,0), parent scale 2 and child position (0.5,0,0), the result is
        // (2,0,0).
        val pos = parent.position.add(position.multiply(parent.scale.x, parent.scale.y, parent.scale.z))
        val rot = parent.rotation.add(rotation)
        return KeyAnimData(pos, rot, Vec3(parent.scale.x * scale.x, parent.scale.y * scale.y, parent.scale.z * scale.z))
    }

    /**
     * 去除父级坐标系影响
     */
    fun removeParentTransform(parent: KeyAnimData): KeyAnimData {
        // Undoes applyParentTransform per axis; a zero parent scale on an axis is treated as 1
        // instead of dividing, so that axis is not inverted exactly.
        val pos = this.position.subtract(parent.position)
            .multiply(1.0 / if (parent.scale.x != 0.0) parent.scale.x else 1.0,
                      1.0 / if (parent.scale.y != 0.0) parent.scale.y else 1.0,
                      1.0 / if (parent.scale.z != 0.0) parent.scale.z else 1.0)
        val rot = this.rotation.subtract(parent.rotation)
        val scl = Vec3(
            if (parent.scale.x != 0.0) this.scale.x / parent.scale.x else this.scale.x,
            if (parent.scale.y != 0.0) this.scale.y / parent.scale.y else this.scale.y,
            if (parent.scale.z != 0.0) this.scale.z / parent.scale.z else this.scale.z
        )
        return KeyAnimData(pos, rot, scl)
    }

    /**
     * Compares the same three vectors as hashCode below, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other?.let {
            it is KeyAnimData && position == it.position && rotation == it.rotation && scale == it.scale
        } ?: false
    }

    override fun hashCode(): Int {
        var result = position.hashCode()
        result = 31 * result + rotation.hashCode()
        result = 31 * result + scale.hashCode()
        return result
    }

}
