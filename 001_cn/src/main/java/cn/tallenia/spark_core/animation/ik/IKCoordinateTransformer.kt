/*
 * Maps points between world space and IK component space. Component space is the capsule-local
 * space given by the animatable's capsule world matrix, with every axis negated. worldToLocal
 * applies the inverted matrix and then negates the result. localToWorld negates first and then
 * applies the forward matrix. So for an invertible matrix, each method undoes the other. Both
 * fetch the matrix on every call and keep no state.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.util.math.toVector3f
import com.jme3.math.Vector3f
import org.joml.Matrix4f

/**
 * IK 坐标转换器 - 世界坐标与 IK 组件空间坐标之间的转换（旧体系）
 *
 * **世界坐标**：由 IAnimatable.getCapsuleWorldPositionMatrix() 定义。
 * **组件空间坐标**：胶囊局部坐标各轴取反。
 *
 * 新增 IK 代码改用 [SpaceConversion]。
 */
@Deprecated(
    message = "Legacy IK coordinate system. Use SpaceConversion for new code.",
    replaceWith = ReplaceWith(
        "SpaceConversion.positionToComponentSpace(...)",
        "cn.tallenia.spark_core.util.math.SpaceConversion"
    )
)
object IKCoordinateTransformer {
    /**
     * 世界坐标转组件空间坐标（用于构建IKComponent时）
     *
     * 所有坐标均为 JME Vector3f。
     */
    fun worldToLocal(
        animatable: IAnimatable<*>,
        worldPosition: Vector3f
    ): Vector3f {
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        // JOML's invert() changes the matrix it is called on. Copying first leaves the
        // animatable's matrix untouched.
        val inv = Matrix4f(worldMatrix).invert()
        val wp = toVector3f(worldPosition)
        val local = org.joml.Vector3f()
        // transformPosition treats the point as having w = 1, so the matrix translation is applied
        // as well as its rotation and scale.
        inv.transformPosition(wp, local)
        // For example, a capsule-local point (1, 2, 3) becomes (-1, -2, -3) in component space.
        return Vector3f(-local.x, -local.y, -local.z)
    }

    /**
     * 组件空间坐标转世界坐标
     */
    fun localToWorld(
        animatable: IAnimatable<*>,
        localPosition: Vector3f
    ): Vector3f {
        // 先转回胶囊局部坐标：各轴取反
        val mcX = -localPosition.x
        val mcY = -localPosition.y
        val mcZ = -localPosition.z
        val componentPos = org.joml.Vector3f(mcX, mcY, mcZ)

        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        val world = org.joml.Vector3f()
        worldMatrix.transformPosition(componentPos, world)
        return Vector3f(world.x, world.y, world.z)
    }
}
