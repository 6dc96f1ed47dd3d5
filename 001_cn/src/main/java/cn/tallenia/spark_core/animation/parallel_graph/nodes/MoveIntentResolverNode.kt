/*
 * Resolves a movement intent for the animation graph. It reads the "snapshot" map input and can
 * replace that map's input axes with raw-input graph parameters. From these it derives a move
 * strength and a normalized horizontal world direction, logs every intermediate value through
 * PredictIkReleaseDiagnostics, and outputs the snapshot with four keys overwritten. The direction
 * falls back in order: first the input axes, then the planar velocity, then the flattened look
 * direction.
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
import kotlin.math.sqrt

open class MoveIntentResolverNode(): NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("snapshot", DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.ANY, false)
        )

        /**
         * Threshold below which an input magnitude counts as absent; it is shared by the
         * raw-parameter and snapshot paths.
         */
        private const val INPUT_EPSILON = 1.0e-4f

        /**
         * Accepts numeric or string-valued parameters; a missing, unparseable, NaN or infinite
         * value becomes 0f, so callers never get a non-finite float.
         */
        private fun readFloatParam(context: GraphContext, name: String): Float {
            return when (val value = context.getGraphParameter(name)) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull()
                else -> null
            }?.takeIf { it.isFinite() } ?: 0f
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val snapshot = UpdateNodeSupport.asMap(getInputOrNull("snapshot"))
        val snapshotForward = UpdateNodeSupport.coerceFloat(snapshot["input_forward"])
        val snapshotLeft = UpdateNodeSupport.coerceFloat(snapshot["input_left"])
        val rawForward = readFloatParam(context, "spark.predict_ik.raw_input_forward")
        val rawLeft = readFloatParam(context, "spark.predict_ik.raw_input_left")
        val rawMagnitude = readFloatParam(context, "spark.predict_ik.raw_input_magnitude").coerceAtLeast(0f)
        val rawAxisMagnitude = sqrt(rawForward * rawForward + rawLeft * rawLeft).takeIf { it.isFinite() } ?: 0f
        // Raw input parameters take precedence over the snapshot axes when present
        val hasRawInput = rawMagnitude > INPUT_EPSILON || rawAxisMagnitude > INPUT_EPSILON
        // Raw axes are used only when they are themselves nonzero; a raw magnitude with zero raw
        // axes still sets hasRawInput but keeps the snapshot axes.
        val forward = if (hasRawInput && rawAxisMagnitude > INPUT_EPSILON) rawForward else snapshotForward
        val left = if (hasRawInput && rawAxisMagnitude > INPUT_EPSILON) rawLeft else snapshotLeft
        val planarVelocity = UpdateNodeSupport.coerceVec3(snapshot["entity_velocity"])
        val horizontalSpeed = UpdateNodeSupport.coerceFloat(snapshot["horizontal_speed"])
        val lookDirection = UpdateNodeSupport.coerceVec3(snapshot["look_direction"], Vec3(0.0, 0.0, 1.0))
        val axisMagnitude = sqrt(forward * forward + left * left).takeIf { it.isFinite() } ?: 0f
        // Example: rawMagnitude 0, rawForward 0.6 and rawLeft 0.8 give rawAxisMagnitude 1.0 and
        // hasRawInput true, so rawMoveMagnitude is 1.0; with no raw input at all, the snapshot
        // axis magnitude is used.
        val rawMoveMagnitude = rawMagnitude.takeIf { it > INPUT_EPSILON } ?: if (hasRawInput) rawAxisMagnitude else axisMagnitude
        // wants_move is a float, not a flag: when no input magnitude passes the threshold, the
        // snapshot horizontal speed is used instead, and that may itself be 0.
        val wantsMove = rawMoveMagnitude.takeIf { it > INPUT_EPSILON } ?: horizontalSpeed
        // Flattened onto the XZ plane; a look straight up or down has near-zero length and falls
        // back to +Z rather than normalizing a zero vector.
        val planarLook = Vec3(lookDirection.x, 0.0, lookDirection.z).let { look ->
            if (look.lengthSqr() > 1.0e-9) look.normalize() else Vec3(0.0, 0.0, 1.0)
        }
        // Perpendicular to planarLook in the XZ plane: for look (0,0,1) this is (1,0,0).
        val planarLeft = Vec3(planarLook.z, 0.0, -planarLook.x)
        // Example: look +Z, forward 0.6 and left 0.8 give (0.8, 0, 0.6); the vector is normalized
        // only when chosen below.
        val intendedMove = planarLook.scale(forward.toDouble()).add(planarLeft.scale(left.toDouble()))
        val planarMoveFromVelocity = Vec3(planarVelocity.x, 0.0, planarVelocity.z)
        // Uses the same thresholds and order as moveDirWorld, so the logged source matches the
        // chosen direction; change both together.
        val moveSource = when {
            intendedMove.lengthSqr() > 1.0e-6 -> "input_axes"
            planarMoveFromVelocity.lengthSqr() > 1.0e-6 -> "planar_velocity"
            else -> "look_direction"
        }
        val moveDirWorld = when {
            intendedMove.lengthSqr() > 1.0e-6 -> intendedMove.normalize()
            planarMoveFromVelocity.lengthSqr() > 1.0e-6 -> planarMoveFromVelocity.normalize()
            else -> planarLook
        }
        PredictIkReleaseDiagnostics.record(
            context.animatable.animatable as? Entity,
            "move_intent",
            "forward=${PredictIkReleaseDiagnostics.formatFloat(forward)} left=${PredictIkReleaseDiagnostics.formatFloat(left)} " +
                "inputMagnitude=${PredictIkReleaseDiagnostics.formatFloat(rawMoveMagnitude)} rawForward=${PredictIkReleaseDiagnostics.formatFloat(rawForward)} " +
                "rawLeft=${PredictIkReleaseDiagnostics.formatFloat(rawLeft)} rawInputMagnitude=${PredictIkReleaseDiagnostics.formatFloat(rawMagnitude)} " +
                "snapshotForward=${PredictIkReleaseDiagnostics.formatFloat(snapshotForward)} snapshotLeft=${PredictIkReleaseDiagnostics.formatFloat(snapshotLeft)} " +
                "horizontalSpeed=${PredictIkReleaseDiagnostics.formatFloat(horizontalSpeed)} " +
                "wantsMove=${PredictIkReleaseDiagnostics.formatFloat(wantsMove)} moveSource=$moveSource " +
                "intended=${PredictIkReleaseDiagnostics.formatVec3(intendedMove)} planarVelocity=${PredictIkReleaseDiagnostics.formatVec3(planarVelocity)} " +
                "planarLook=${PredictIkReleaseDiagnostics.formatVec3(planarLook)} moveDir=${PredictIkReleaseDiagnostics.formatVec3(moveDirWorld)}"
        )
        // Map addition lets these four keys replace any same-named snapshot entries while keeping
        // all others.
        return NodeOutput.fromAny(
            snapshot + mapOf(
                "input_forward" to forward,
                "input_left" to left,
                "wants_move" to wantsMove,
                "move_dir_world" to moveDirWorld,
            )
        )
    }
}
