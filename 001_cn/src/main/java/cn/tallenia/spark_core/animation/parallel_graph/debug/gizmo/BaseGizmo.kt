/*
 * Gives gizmos shared drag handling. onDragStart records the start position, a view-facing plane
 * through it, and the offset from the picked point. Each onDragUpdate casts the mouse ray onto a
 * plane chosen by modifier keys, moves position to the hit plus that offset, and reports it
 * through onValueChanged. onDragEnd keeps the result or, on cancel, restores the start position.
 * Subclasses also get ray-plane, closest-axis and ray-sphere helpers.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * 基础Gizmo抽象类
 */
@OnlyIn(Dist.CLIENT)
abstract class BaseGizmo(
    override val id: String,
    initialPosition: Vec3 = Vec3.ZERO
) : Gizmo {

    override var position: Vec3 = initialPosition
    override var visible: Boolean = true
    override var hovered: Boolean = false
    override var dragging: Boolean = false
    override var onValueChanged: ((Vec3) -> Unit)? = null

    /**
     * These are set only in onDragStart and read by the update and cancel paths; every constraint
     * plane passes through constraintPlanePoint, the position when the drag began.
     */
    protected var dragStartPosition: Vec3 = Vec3.ZERO
    protected var constraintPlaneNormal: Vec3 = Vec3(0.0, 1.0, 0.0)
    protected var constraintPlanePoint: Vec3 = Vec3.ZERO
    protected var dragOffset: Vec3 = Vec3.ZERO

    override fun onDragStart(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3) {
        dragging = true
        dragStartPosition = position
        // 使用相机朝向作为 Free 模式的初始约束平面法线（view-plane）
        constraintPlaneNormal = cameraDirection.normalize()
        constraintPlanePoint = position

        // 计算拖拽偏移：物体位置相对于拾取点的偏移
        dragOffset = position.subtract(hitPoint)
    }

    override fun onDragUpdate(
        rayOrigin: Vec3,
        rayDirection: Vec3,
        shiftHeld: Boolean,
        ctrlHeld: Boolean
    ) {
        // Updates that arrive without a prior onDragStart, or after onDragEnd, are ignored.
        if (!dragging) return

        // 根据修饰键确定约束平面法线
        val normal: Vec3 = when {
            // Shift: 固定为水平面（Y轴向上）
            shiftHeld -> Vec3(0.0, 1.0, 0.0)
            // Ctrl: 找到距离摄像机最接近的坐标轴，以其为法线
            ctrlHeld -> findClosestAxis(rayDirection)
            // 默认：面向视线的平面
            else -> constraintPlaneNormal
        }

        // 射线与平面求交
        val intersection = rayPlaneIntersection(rayOrigin, rayDirection, constraintPlanePoint, normal)
        // If the ray is parallel to the plane or meets it behind its origin, the gizmo stays where
        // it was for this update.
        if (intersection != null) {
            // 应用偏移：保持物体相对于拾取点的位置不变
            val newPos = intersection.add(dragOffset)
            position = newPos
            onValueChanged?.invoke(newPos)
        }
    }

    override fun onDragEnd(cancelled: Boolean) {
        // Cancelling puts back the start position and notifies listeners with it, undoing the
        // values sent during the drag.
        if (cancelled) {
            position = dragStartPosition
            onValueChanged?.invoke(dragStartPosition)
        }
        dragging = false
    }

    /**
     * 射线-平面求交
     * @param rayOrigin 射线原点
     * @param rayDirection 射线方向（已归一化）
     * @param planePoint 平面上的一点
     * @param planeNormal 平面法线
     * @return 交点位置，如果平行则返回null
     */
    protected fun rayPlaneIntersection(
        rayOrigin: Vec3,
        rayDirection: Vec3,
        planePoint: Vec3,
        planeNormal: Vec3
    ): Vec3? {
        val denom = planeNormal.dot(rayDirection)

        // 平行检查
        if (Math.abs(denom) < 1e-6) {
            return null
        }

        // Gives the distance along the ray to the plane. For example, with origin (0,5,0),
        // direction (0,-1,0) and a plane through (0,0,0) with normal (0,1,0), denom is -1, t is
        // -5/-1 = 5, and the hit is (0,0,0).
        val t = planeNormal.dot(planePoint.subtract(rayOrigin)) / denom
        if (t < 0) return null // 交点在射线反方向

        return rayOrigin.add(rayDirection.scale(t))
    }

    /**
     * 找到距离摄像机方向最接近的坐标轴
     * @param direction 当前射线方向
     * @return 最接近的坐标轴方向（X、Y、Z中的一个）
     */
    protected fun findClosestAxis(direction: Vec3): Vec3 {
        val absX = Math.abs(direction.x)
        val absY = Math.abs(direction.y)
        val absZ = Math.abs(direction.z)

        // Ties go to X, then to Y; for example, (0.5, 0.5, 0.2) picks X.
        return when {
            absX >= absY && absX >= absZ -> Vec3(1.0, 0.0, 0.0)  // X轴
            absY >= absX && absY >= absZ -> Vec3(0.0, 1.0, 0.0)  // Y轴
            else -> Vec3(0.0, 0.0, 1.0)                           // Z轴
        }
    }

    /**
     * 射线与球体碰撞检测
     * @param rayOrigin 射线原点
     * @param rayDirection 射线方向
     * @param center 球心
     * @param radius 球半径
     * @return 如果碰撞则返回最近交点距离，否则null
     */
    protected fun sphereRaycast(
        rayOrigin: Vec3,
        rayDirection: Vec3,
        center: Vec3,
        radius: Double
    ): Double? {
        val oc = rayOrigin.subtract(center)
        val a = rayDirection.dot(rayDirection)
        val b = 2.0 * oc.dot(rayDirection)
        val c = oc.dot(oc) - radius * radius
        val discriminant = b * b - 4 * a * c

        if (discriminant < 0) return null

        // Takes the nearer root. For example, origin (0,0,-5) with direction (0,0,1) against a
        // unit sphere at the origin gives a=1, b=-10, c=24, a discriminant of 4 and t=4. When the
        // origin lies inside the sphere, the nearer root is negative, so null is returned.
        val t = (-b - Math.sqrt(discriminant)) / (2.0 * a)
        return if (t > 0) t else null
    }
}
