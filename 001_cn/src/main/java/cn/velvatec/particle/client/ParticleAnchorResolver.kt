/*
 * Turns an entity and an anchor string into a world-space transform for placing particles.
 * parseAnchor splits the string into an anchor type and a name. resolveMatrix looks up a locator
 * or bone pivot matrix in the entity's animated pose. If that fails, it uses the animatable's
 * world matrix or a translation to the entity's position. resolve breaks that matrix into
 * position, rotation and scale. isResolved only checks whether the named anchor exists.
 */
package cn.velvatec.particle.client

import cn.tallenia.spark_core.animation.IAnimatable
import java.util.Locale
import kotlin.jvm.JvmStatic
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Resolves particle anchors from animated entities.
 *
 * Bone anchors use the animated bone pivot.
 */
object ParticleAnchorResolver {

    private enum class AnchorType {
        AUTO, LOCATOR, BONE
    }

    private data class Anchor(val type: AnchorType, val name: String)

    @JvmStatic
    fun isResolved(entity: Entity?, locator: String?): Boolean {
        if (entity == null) return false
        val anchor = parseAnchor(locator)
        /**
         * With no name, the root anchor is used, and resolveMatrix can always build that for a
         * non-null entity.
         */
        if (anchor.name.isBlank()) return true

        /**
         * A named anchor on a non-animatable entity, or on one whose model is null, is unresolved.
         */
        val animatable = entity as? IAnimatable<*> ?: return false
        val model = animatable.modelController.model ?: return false

        return when (anchor.type) {
            AnchorType.LOCATOR -> model.origin.locators.containsKey(anchor.name)
            AnchorType.BONE -> model.origin.getBone(anchor.name) != null
            AnchorType.AUTO -> model.origin.locators.containsKey(anchor.name) || model.origin.getBone(anchor.name) != null
        }
    }

    @JvmStatic
    fun resolve(entity: Entity?, locator: String?): ParticleAnchorTransform {
        val matrix = resolveMatrix(entity, locator)
        // Transforming the origin point extracts the matrix translation.
        val position = matrix.transformPosition(Vector3f())
        // Normalizing removes scale from the rotation, so a scaled bone still yields a unit
        // quaternion.
        val rotation = matrix.getNormalizedRotation(Quaternionf())
        val scale = matrix.getScale(Vector3f())

        // The result holds a copy of the matrix. resolved only means the entity was non-null: a
        // missing named anchor still gives true, so use isResolved to check the name.
        return ParticleAnchorTransform(
            matrix = Matrix4f(matrix),
            position = Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble()),
            rotation = rotation,
            scale = Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble()),
            resolved = entity != null,
        )
    }

    @JvmStatic
    fun resolveMatrix(entity: Entity?, locator: String?): Matrix4f {
        if (entity == null) return Matrix4f()

        val anchor = parseAnchor(locator)
        val animatable = entity as? IAnimatable<*>
        val model = animatable?.modelController?.model
        val pose = model?.pose
        val origin = model?.origin

        if (pose != null && origin != null && anchor.name.isNotBlank()) {
            when (anchor.type) {
                AnchorType.LOCATOR ->
                    if (origin.locators.containsKey(anchor.name)) {
                        return pose.getWorldBoneLocatorMatrix(anchor.name, 1.0f)
                    }

                AnchorType.BONE ->
                    if (origin.getBone(anchor.name) != null) {
                        return pose.getBonePose(anchor.name).getWorldBonePivotMatrix(1.0f)
                    }

                // Locators are tried first, so when a locator and a bone share a name, the locator
                // wins.
                AnchorType.AUTO -> {
                    if (origin.locators.containsKey(anchor.name)) {
                        return pose.getWorldBoneLocatorMatrix(anchor.name, 1.0f)
                    }
                    if (origin.getBone(anchor.name) != null) {
                        return pose.getBonePose(anchor.name).getWorldBonePivotMatrix(1.0f)
                    }
                }
            }
        }

        // Reached when the name is blank, the model or pose is null, or no locator or bone
        // matches. Non-animatable entities get a pure translation.
        return animatable?.getWorldPositionMatrix(1.0f) ?: entityRootMatrix(entity)
    }

    private fun parseAnchor(raw: String?): Anchor {
        val value = raw?.trim().orEmpty()
        // A prefix with nothing after it, such as "bone:", also ends with a blank name and falls
        // back to the root.
        if (value.isBlank()) return Anchor(AnchorType.AUTO, "")

        val lower = value.lowercase(Locale.ROOT)
        return when {
            // Prefixes match case-insensitively, but the name keeps its case. " Bone:Head " gives
            // BONE "Head". Splitting happens at the first colon, so "locator:a:b" gives the name
            // "a:b".
            lower.startsWith("locator:") -> Anchor(AnchorType.LOCATOR, value.substringAfter(':').trim())
            lower.startsWith("socket:") -> Anchor(AnchorType.LOCATOR, value.substringAfter(':').trim())
            lower.startsWith("bone:") -> Anchor(AnchorType.BONE, value.substringAfter(':').trim())
            else -> Anchor(AnchorType.AUTO, value)
        }
    }

    /**
     * This matrix holds only a translation, with no rotation or scale.
     */
    private fun entityRootMatrix(entity: Entity): Matrix4f =
        Matrix4f().translate(entity.position().toVector3f())
}
