package cn.tallenia.spark_core.animation.ik

import au.edu.federation.utils.Vec3f
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/**
 * Every conversion here negates all three axes, so a round trip restores the original, e.g. (1, 2,
 * 3) becomes (-1, -2, -3) and back.
 */
object CalikoUtils {

    /**
     * 将 JOML 的 Vector3f 转换为 Caliko 的 Vec3f
     * Caliko 的 Vec3f 主要使用 Java 的 float。
     */
    fun Vector3f.toCalikoVec3f(): Vec3f {
        return Vec3f(-x, -y, -z)
    }

    /**
     * 将 Minecraft 的 Vec3 转换为 Caliko 的 Vec3f
     * Caliko 的 Vec3f 主要使用 Java 的 float。
     */
    fun Vec3.toCalikoVec3f(): Vec3f {
        // Doubles are narrowed to float here, so precision can be lost.
        return Vec3f(
            (-x).toFloat(),
            (-y).toFloat(),
            (-z).toFloat()
        )
    }

    /**
     * 将 Caliko 的 Vec3f 转换为 Minecraft 的 Vec3
     */
    fun Vec3f.toMinecraftVec3(): Vec3 {
        return Vec3(-x.toDouble(), -y.toDouble(), -z.toDouble())
    }

    /**
     * 将 Caliko Vec3f 转换为 JOML Vector3f
     */
    fun Vec3f.toJomlVector3f(): Vector3f {
        return Vector3f(-x, -y, -z)
    }

}
