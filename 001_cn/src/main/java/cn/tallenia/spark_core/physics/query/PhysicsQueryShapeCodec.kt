/*
 * Converts between jME Bullet collision shapes and plain shape refs, in both directions. describe
 * reads a shape into a ref and create builds a shape from a ref. Both handle boxes, spheres,
 * capsules and compounds, and recurse into compound children. Any other shape, or a compound
 * holding one, yields null. Scale, margin and the contact-filter flag travel with every ref.
 */
package cn.tallenia.spark_core.physics.query

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import kotlin.math.max

fun QueryTransform.toTransform(): Transform =
    Transform(
        translation.toVector3f(),
        Quaternion(rotation.x, rotation.y, rotation.z, rotation.w)
    )

object PhysicsQueryShapeCodec {

    fun describe(shape: CollisionShape): CollisionShapeRef? {
        // Scale, margin and the filter flag are read once up front because every ref kind carries
        // them.
        val scale = Float3.from(shape.getScale(null))
        val margin = shape.margin
        val contactFilterEnabled = shape.isContactFilterEnabled
        return when (shape) {
            is BoxCollisionShape -> BoxShapeRef(Float3.from(shape.getHalfExtents(null)), scale, margin, contactFilterEnabled)
            is SphereCollisionShape -> SphereShapeRef(shape.radius, scale, margin, contactFilterEnabled)
            is CapsuleCollisionShape -> CapsuleShapeRef(shape.radius, shape.height, shape.axis, scale, margin, contactFilterEnabled)
            is CompoundCollisionShape -> {
                val children = shape.listChildren().mapNotNull {
                    // An undescribable child is dropped here, so the size check below can reject
                    // the whole compound.
                    val childRef = describe(it.shape) ?: return@mapNotNull null
                    CompoundChildShapeRef(childRef, QueryTransform.from(it.copyTransform(null)))
                }
                // A compound is only describable if every child shape is
                if (children.size != shape.countChildren()) null
                else CompoundShapeRef(children, scale, margin, contactFilterEnabled)
            }
            else -> null
        }
    }

    fun create(ref: CollisionShapeRef): CollisionShape? {
        val shape = when (ref) {
            is BoxShapeRef -> BoxCollisionShape(ref.halfExtents.toVector3f())
            is SphereShapeRef -> SphereCollisionShape(ref.radius)
            is CapsuleShapeRef -> CapsuleCollisionShape(ref.radius, ref.height, ref.axis)
            is CompoundShapeRef -> {
                // The capacity stays at least 1, so a ref with zero children still passes a
                // positive count.
                val result = CompoundCollisionShape(max(1, ref.children.size))
                ref.children.forEach {
                    // One failing child abandons the partly built compound and makes the whole
                    // create return null.
                    val child = create(it.shape) ?: return null
                    result.addChildShape(child, it.transform.toTransform())
                }
                result
            }
        }
        // These settings are applied after construction for every kind. A compound's own scale is
        // therefore set on top of its children's stored transforms.
        shape.setScale(ref.scale.toVector3f())
        shape.margin = ref.margin
        shape.setContactFilterEnabled(ref.contactFilterEnabled)
        return shape
    }
}
