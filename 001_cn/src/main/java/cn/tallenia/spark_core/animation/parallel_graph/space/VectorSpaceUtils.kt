package cn.tallenia.spark_core.animation.parallel_graph.space

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.math.cos
import kotlin.math.sin

/**
 * 向量空间转换工具类
 *
 * 提供在不同坐标空间之间转换向量和位置的方法，
 * 可将不同空间的向量统一转换到 Component Space。
 */
object VectorSpaceUtils {

    /**
     * 将值转换为 Component Space 下的方向向量
     *
     * @param value 输入向量
     * @param mode 输入向量的空间模式
     * @param ctx 图执行上下文（包含空间转换所需的信息）
     * @return Component Space 方向向量（已归一化；输入近似零向量时返回零向量）
     */
    fun asComponentSpaceDirection(value: Vec3, mode: SpaceConversion.WarpingVectorMode, ctx: GraphContext): Vec3 {
        // Below a squared length of 1e-10, normalize would divide by almost zero, so the zero
        // vector is returned instead of a direction.
        if (value.lengthSqr() < 1e-10) return Vec3.ZERO

        val result = when (mode) {
            SpaceConversion.WarpingVectorMode.COMPONENT_SPACE -> {
                // 已经是 Component Space，只需归一化
                value.normalize()
            }
            SpaceConversion.WarpingVectorMode.ACTOR_SPACE -> {
                // Actor Space -> Component Space
                // 1. 获取实体朝向（Yaw）
                val yaw = ctx.actorYawRad ?: 0f

                // 2. 旋转到 World Space（绕 Y 轴旋转）
                val worldSpace = rotateYaw(value, yaw)

                // 3. World Space -> Component Space
                toComponentSpace(worldSpace, ctx).normalize()
            }
            SpaceConversion.WarpingVectorMode.WORLD_SPACE -> {
                // World Space -> Component Space
                // 需要应用 Component 的局部变换的逆
                toComponentSpace(value, ctx).normalize()
            }
        }

        // The ACTOR_SPACE and WORLD_SPACE results are normalized after conversion, so a non-unit
        // rotation quaternion cannot change the returned length.
        return result
    }

    /**
     * 将值转换为 Component Space 下的位置
     *
     * 注意：位置需要考虑实体位置偏移，而方向向量则不需要
     *
     * @param value 输入位置
     * @param mode 输入位置的空间模式
     * @param ctx 图执行上下文
     * @return Component Space 位置
     */
    fun asComponentSpacePosition(value: Vec3, mode: SpaceConversion.WarpingVectorMode, ctx: GraphContext): Vec3 {
        return when (mode) {
            SpaceConversion.WarpingVectorMode.COMPONENT_SPACE -> {
                // 已经是 Component Space
                value
            }
            SpaceConversion.WarpingVectorMode.ACTOR_SPACE -> {
                // Actor Space -> Component Space
                val yaw = ctx.actorYawRad ?: 0f
                // The actor origin falls back to world zero, so a missing entity position leaves
                // the offset as pure rotation.
                val actorPos = ctx.entityPosition ?: Vec3.ZERO

                // Actor Space -> World Space -> Component Space
                val worldSpace = rotateYaw(value, yaw).add(actorPos)
                toComponentSpacePosition(worldSpace, ctx)
            }
            SpaceConversion.WarpingVectorMode.WORLD_SPACE -> {
                // World Space -> Component Space
                toComponentSpacePosition(value, ctx)
            }
        }
    }

    /**
     * 绕 Y 轴旋转向量（将 Actor Space 转换为 World Space）
     *
     * @param v 原始向量
     * @param yawRad 朝向角（弧度）
     * @return 旋转后的向量
     */
    private fun rotateYaw(v: Vec3, yawRad: Float): Vec3 {
        // Standard Y-axis rotation, turning x toward z as yaw grows. For example, yaw π/2 maps
        // (1,0,0) to about (0,0,1). The y component never changes.
        val cos = cos(yawRad.toDouble())
        val sin = sin(yawRad.toDouble())
        return Vec3(
            v.x * cos - v.z * sin,
            v.y,
            v.x * sin + v.z * cos
        )
    }

    /**
     * 将 World Space 向量转换为 Component Space 向量
     *
     * 使用 Component 的旋转四元数的逆进行转换。
     * 只处理旋转，不处理平移（向量不受位置影响）。
     *
     * @param worldDir World Space 方向向量
     * @param ctx 图执行上下文
     * @return Component Space 方向向量
     */
    private fun toComponentSpace(worldDir: Vec3, ctx: GraphContext): Vec3 {
        // With no component rotation, the world vector is taken as already being in component
        // space and passes through unrotated.
        val componentRot = ctx.componentRotation ?: return worldDir

        // 使用 Component 旋转的逆
        val invRot = Quaternionf(componentRot).invert()

        // 应用逆旋转：invRot * worldDir（只旋转，不平移）
        val x = (worldDir.x.toFloat())
        val y = (worldDir.y.toFloat())
        val z = (worldDir.z.toFloat())
        // Expanded form of rotating the vector by invRot; this is the sandwich product q*v*q⁻¹ for
        // a unit quaternion, so the vector length is preserved only when componentRot is
        // normalized. The math runs in Float, so precision drops to about seven digits.
        val rx = invRot.w * invRot.w * x + 2 * invRot.y * invRot.w * z - 2 * invRot.z * invRot.w * y +
                invRot.x * invRot.x * x + 2 * invRot.y * invRot.x * y + 2 * invRot.z * invRot.x * z -
                invRot.z * invRot.z * x - invRot.y * invRot.y * x
        val ry = 2 * invRot.x * invRot.y * x + invRot.y * invRot.y * y + 2 * invRot.z * invRot.y * z +
                2 * invRot.w * invRot.z * x - invRot.z * invRot.z * y + invRot.w * invRot.w * y -
                2 * invRot.x * invRot.w * z - invRot.x * invRot.x * y
        val rz = 2 * invRot.x * invRot.z * x + 2 * invRot.y * invRot.z * y + invRot.z * invRot.z * z -
                2 * invRot.w * invRot.y * x - invRot.y * invRot.y * z + 2 * invRot.w * invRot.x * y -
                invRot.x * invRot.x * z + invRot.w * invRot.w * z
        return Vec3(rx.toDouble(), ry.toDouble(), rz.toDouble())
    }

    /**
     * 将 World Space 位置转换为 Component Space 位置
     *
     * 需要考虑 Component 的位移。
     *
     * @param worldPos World Space 位置
     * @param ctx 图执行上下文
     * @return Component Space 位置
     */
    private fun toComponentSpacePosition(worldPos: Vec3, ctx: GraphContext): Vec3 {
        // 以 Component 的位移为原点；缺省时退回实体位置，再缺省则为零点
        val componentOrigin = ctx.componentTranslation ?: ctx.entityPosition ?: Vec3.ZERO
        // The origin is subtracted before the rotation, so that the component rotates about its
        // own origin rather than about the world origin.
        val relativePos = worldPos.subtract(componentOrigin)
        return toComponentSpace(relativePos, ctx)
    }
}
