package cn.tallenia.spark_core.physics.body

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.util.Subscription
import cn.tallenia.spark_core.util.onEvent
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import java.util.Collections
import java.util.WeakHashMap
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Weak keys let a body dropped elsewhere be collected along with its subscription.
 */
private val ATTACHMENTS: MutableMap<PhysicsCollisionObject, Subscription> = Collections.synchronizedMap(WeakHashMap())

/**
 * World matrix of a point on the animatable's current pose: the named [socket] (a locator) when
 * given, else the [bone]'s pivot, then moved by [offset] in that frame and scaled by [scale].
 * Null when the model, the bone or the locator is missing.
 */
fun physicsAttachmentWorldMatrix(
    animatable: IAnimatable<*>,
    bone: String?,
    socket: String?,
    offset: Vector3f,
    scale: Float,
): Matrix4f? {
    val model = animatable.modelController.model ?: return null
    // A socket given but not found gives null; there is no fallback to bone.
    val locator = socket?.takeIf { it.isNotBlank() }?.let { model.origin.locators[it] ?: return null }
    // A locator's own bone wins over bone; bone goes through findBoneName.
    val boneName = locator?.bone?.name ?: bone?.takeIf { it.isNotBlank() }?.let(model.origin::findBoneName) ?: return null
    val origin = model.origin.getBone(boneName) ?: return null
    val pose = model.pose.bonePoses[boneName] ?: return null
    val point = locator?.offset ?: origin.pivot
    // Copied so the pose's matrix is not changed.
    return Matrix4f(pose.getWorldBoneMatrix(1f))
        .translate(point.x.toFloat(), point.y.toFloat(), point.z.toFloat())
        .translate(offset)
        .scale(scale)
}

/** Moves the body to the bone's pivot (plus [offset]) before every physics step until [detach]. */
fun PhysicsRigidBody.attachToBone(animatable: IAnimatable<*>, bone: String, offset: Vector3f) =
    attach(animatable, bone, null, offset)

/** Moves the body to the locator (plus [offset]) before every physics step until [detach]. */
fun PhysicsRigidBody.attachToLocator(animatable: IAnimatable<*>, locator: String, offset: Vector3f) =
    attach(animatable, null, locator, offset)

fun PhysicsCollisionObject.detach() {
    ATTACHMENTS.remove(this)?.dispose()
}

private fun PhysicsRigidBody.attach(animatable: IAnimatable<*>, bone: String?, socket: String?, offset: Vector3f) {
    // Replaces any earlier attachment of this body.
    detach()
    // Copied so later changes to the caller's vector do not move the body.
    val offsetCopy = Vector3f(offset)
    ATTACHMENTS[this] = onEvent(PhysicsBodyEvent.PhysicsTick.Pre::class.java) {
        // While the bone or model is missing the body is left where it is.
        val matrix = physicsAttachmentWorldMatrix(animatable, bone, socket, offsetCopy, 1f) ?: return@onEvent
        val position = matrix.getTranslation(Vector3f())
        // Normalising removes scale from the rotation.
        val rotation = matrix.getUnnormalizedRotation(Quaternionf()).normalize()
        setPhysicsLocation(com.jme3.math.Vector3f(position.x, position.y, position.z))
        setPhysicsRotation(Quaternion(rotation.x, rotation.y, rotation.z, rotation.w))
        // Wakes a sleeping body so the move takes effect.
        activate(true)
    }
}
