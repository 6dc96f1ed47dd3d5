/*
 * Turns loosely typed target values into positions for bone control. parseVec3Like reads vectors,
 * lists, maps and warp targets, and returns null for anything unusable. resolvePosition converts
 * the parsed point to component space through SpaceConversion, using the context's animatable.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.SpaceConversion
import cn.tallenia.spark_core.util.math.SpaceConversion.IkVectorSpace
import net.minecraft.world.phys.Vec3
import org.joml.Vector3d
import org.joml.Vector3f

object BoneControlTargetResolver {

    fun parseVec3Like(raw: Any?): Vec3? = when (raw) {
        is Vec3 -> raw
        is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
        is Vector3d -> Vec3(raw.x, raw.y, raw.z)
        is List<*> -> {
            // Only the first three entries are read, so extras are ignored. A non-numeric one
            // among them returns null from the whole function.
            if (raw.size >= 3) {
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            } else null
        }
        is Map<*, *> -> {
            // Lowercase keys win over uppercase: {"x":1,"X":2} gives x = 1.
            val x = (raw["x"] as? Number)?.toDouble() ?: (raw["X"] as? Number)?.toDouble()
            val y = (raw["y"] as? Number)?.toDouble() ?: (raw["Y"] as? Number)?.toDouble()
            val z = (raw["z"] as? Number)?.toDouble() ?: (raw["Z"] as? Number)?.toDouble()
            if (x != null && y != null && z != null) Vec3(x, y, z) else null
        }
        is WarpTarget -> raw.cachedWorldPosition ?: raw.staticPosition
        else -> null
    }

    fun resolvePosition(
        raw: Any?,
        sourceSpace: IkVectorSpace,
        context: GraphContext,
        pose: PoseData?,
        model: OModel?,
        referenceBone: String? = null
    ): Vec3? {
        val rawPos = parseVec3Like(raw) ?: return null
        // A warp target yields its cached world position, else its static one, so it is always
        // treated as world space whatever sourceSpace says.
        val resolvedSourceSpace = if (raw is WarpTarget) IkVectorSpace.WORLD else sourceSpace
        return SpaceConversion.positionToComponentSpace(
            position = rawPos,
            sourceSpace = resolvedSourceSpace,
            animatable = context.animatable,
            pose = pose,
            model = model,
            referenceBone = referenceBone
        )
    }
}
