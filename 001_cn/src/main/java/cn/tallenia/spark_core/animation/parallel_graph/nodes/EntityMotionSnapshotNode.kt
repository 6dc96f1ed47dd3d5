/*
 * Collects the entity's movement state from the graph context into one ordered map during
 * evaluation. It fills defaults wherever a context field is null. On every evaluation it also
 * records the same values to the IK release diagnostics. It reads no graph inputs and keeps no
 * state, so the output depends only on the context at call time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/**
 * 运动快照节点（求值期）
 *
 * 用途：
 * - 输出实体移动相关快照：位置、速度、水平速度、朝向、输入、身体角度等。
 *
 * 输入（input）：
 * - 无（数据来自 `GraphContext.entity*` 与 `inputSnapshot`）
 *
 * 输出（output）：
 * - `snapshot`：records map，包含字段：
 *   - `entity_y`：double
 *   - `entity_position`：vec3
 *   - `entity_velocity`：vec3
 *   - `horizontal_speed`：float（优先使用 `context.horizontalSpeed`）
 *   - `on_ground`：bool
 *   - `look_direction`：vec3
 *   - `body_yaw`：float
 *   - `input_forward`：float
 *   - `input_left`：float
 *   - `jumping`：bool
 */
open class EntityMotionSnapshotNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val velocity = context.entityVelocity ?: Vec3.ZERO
        // A horizontal speed supplied by the context takes priority; otherwise it is computed from
        // the velocity, which is zero when the context has none.
        val horizontalSpeed = context.horizontalSpeed ?: UpdateNodeSupport.planarMagnitude(velocity)
        // A linked map keeps the key order below for consumers. A missing position gives y 0 and
        // the origin, a missing ground flag gives false, and a missing look direction gives +Z
        // (0,0,1).
        val snapshot = linkedMapOf<String, Any?>(
            "entity_y" to (context.entityPosition?.y ?: 0.0),
            "entity_position" to (context.entityPosition ?: Vec3.ZERO),
            "entity_velocity" to velocity,
            "horizontal_speed" to horizontalSpeed,
            "on_ground" to (context.entityOnGround ?: false),
            "look_direction" to (context.entityLookDirection ?: Vec3(0.0, 0.0, 1.0)),
            "body_yaw" to context.bodyYawDeg,
            "input_forward" to context.inputSnapshot.forwardAxis,
            "input_left" to context.inputSnapshot.leftAxis,
            "jumping" to context.inputSnapshot.jump,
        )
        // Diagnostics receive the raw, possibly null position and look direction rather than the
        // defaulted ones. The entity argument is null when the animatable is not an Entity.
        PredictIkReleaseDiagnostics.record(
            context.animatable.animatable as? Entity,
            "motion_snapshot",
            "entityPos=${PredictIkReleaseDiagnostics.formatVec3(context.entityPosition)} velocity=${PredictIkReleaseDiagnostics.formatVec3(velocity)} horizontalSpeed=${PredictIkReleaseDiagnostics.formatFloat(horizontalSpeed)} look=${PredictIkReleaseDiagnostics.formatVec3(context.entityLookDirection)} bodyYaw=${PredictIkReleaseDiagnostics.formatFloat(context.bodyYawDeg)} inputForward=${PredictIkReleaseDiagnostics.formatFloat(context.inputSnapshot.forwardAxis)} inputLeft=${PredictIkReleaseDiagnostics.formatFloat(context.inputSnapshot.leftAxis)} onGround=${context.entityOnGround ?: false} jumping=${context.inputSnapshot.jump}"
        )
        return NodeOutput.fromAny(
            snapshot
        )
    }

    companion object {
        /**
         * Declares the single `snapshot` output port, typed ANY because the value is a map of
         * mixed types.
         */
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("snapshot", DataType.ANY, false),
        )
    }
}
