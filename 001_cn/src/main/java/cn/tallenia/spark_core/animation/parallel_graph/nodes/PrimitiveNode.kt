/*
 * Base for graph nodes that read loosely typed values. Each input helper looks up a connected
 * input, falls back to the node parameter of the same name, then hands the raw value to a coercion
 * helper that supplies a default or null when it can't convert. Subclasses call these from their
 * evaluate methods with the current GraphContext, so parameters resolve against that context.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.CandidateData
import cn.tallenia.spark_core.animation.parallel_graph.data.CapsuleSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.data.CollisionHitData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

import net.minecraft.world.phys.Vec3

import org.joml.Quaternionf

abstract class PrimitiveNode : NodeInstance() {

    /**
     * The parameter is consulted only when the input reads as null, so any non-null input value
     * overrides it.
     */
    protected fun inputAny(name: String, context: GraphContext): Any? =
        UpdateNodeSupport.readAny(getInputOrNull(name)) ?: getParameter(name, context)

    protected fun inputFloat(name: String, context: GraphContext, default: Float = 0f): Float =
        UpdateNodeSupport.coerceFloat(inputAny(name, context), default)

    protected fun inputDouble(name: String, context: GraphContext, default: Double = 0.0): Double =
        UpdateNodeSupport.coerceDouble(inputAny(name, context), default)

    protected fun inputInt(name: String, context: GraphContext, default: Int = 0): Int =
        UpdateNodeSupport.coerceInt(inputAny(name, context), default)

    protected fun inputBool(name: String, context: GraphContext, default: Boolean = false): Boolean =
        UpdateNodeSupport.coerceBoolean(inputAny(name, context), default)

    protected fun inputString(name: String, context: GraphContext, default: String = ""): String =
        UpdateNodeSupport.coerceString(inputAny(name, context), default)

    protected fun inputVec3(name: String, context: GraphContext, default: Vec3 = Vec3.ZERO): Vec3 =
        coerceVec3(inputAny(name, context), default)

    protected fun inputVec3OrNull(name: String, context: GraphContext): Vec3? =
        coerceVec3OrNull(inputAny(name, context))

    protected fun inputQuat(name: String, context: GraphContext, default: Quaternionf = Quaternionf()): Quaternionf =
        coerceQuaternion(inputAny(name, context), default)

    protected fun inputTransform(name: String, context: GraphContext, default: TransformData = TransformData()): TransformData =
        coerceTransform(inputAny(name, context), default)

    protected fun inputPath(name: String, context: GraphContext): PathData = coercePathData(inputAny(name, context))

    protected fun inputSurface(name: String, context: GraphContext): SurfaceHitData? = coerceSurfaceHit(inputAny(name, context))

    protected fun inputCollision(name: String, context: GraphContext): CollisionHitData? = coerceCollisionHit(inputAny(name, context))

    protected fun inputCapsule(name: String, context: GraphContext): CapsuleSnapshot? = coerceCapsule(inputAny(name, context))

    protected fun inputCandidate(name: String, context: GraphContext): CandidateData? = coerceCandidate(inputAny(name, context))

    /**
     * Normalises to a list: a list is copied, null gives an empty list, and any single value is
     * wrapped, e.g. 3 becomes [3].
     */
    protected fun inputAnyList(name: String, context: GraphContext): List<Any?> = when (val raw = inputAny(name, context)) {
        is List<*> -> raw.toList()
        null -> emptyList()
        else -> listOf(raw)
    }

    protected fun inputMap(name: String, context: GraphContext): Map<String, Any?> = coerceMap(inputAny(name, context))

    /**
     * The enabled, clear and clear_on_disable helpers read fixed port names; enabled and
     * clear_on_disable default to true, clear to false.
     */
    protected fun inputEnabled(context: GraphContext, default: Boolean = true): Boolean =
        inputBool("enabled", context, default)

    protected fun inputClear(context: GraphContext): Boolean =
        inputBool("clear", context, false)

    protected fun inputClearOnDisable(context: GraphContext, default: Boolean = true): Boolean =
        inputBool("clear_on_disable", context, default)

    /**
     * Defaults to the node id, or "node" if reading the id throws; a blank source string also
     * falls back to that default.
     */
    protected fun inputSource(context: GraphContext): String {
        val fallback = runCatching { id }.getOrDefault("node")
        return inputString("source", context, fallback).ifBlank { fallback }
    }

    /**
     * Graph-level parameters come from the context rather than from this node's inputs or
     * parameters.
     */
    protected fun graphParamFloat(context: GraphContext, name: String, default: Float = 0f): Float =
        UpdateNodeSupport.coerceFloat(context.getGraphParameter(name), default)

    protected fun graphParamAny(context: GraphContext, name: String): Any? = context.getGraphParameter(name)

    /**
     * Vectors with squared length at most 1e-12 (length at most 1e-6) return the fallback instead
     * of normalising a near-zero vector.
     */
    protected fun normalizeSafe(v: Vec3, fallback: Vec3 = Vec3.ZERO): Vec3 =
        if (v.lengthSqr() <= 1.0e-12) fallback else v.normalize()

    /**
     * Copies the rotation into a new Quaternionf, so later changes to the caller's quaternion
     * don't affect the transform.
     */
    protected fun makeTransform(position: Vec3, rotation: Quaternionf, scale: Vec3, space: String): TransformData =
        TransformData(position, Quaternionf(rotation), scale, space)
}
