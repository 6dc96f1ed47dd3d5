/*
 * Ties one bone to its rigid body, with an atomic reference to a render transform matrix that
 * starts as identity and can be swapped across threads.
 */
package cn.tallenia.spark_core.physics.model

import com.jme3.bullet.objects.PhysicsRigidBody
import java.util.concurrent.atomic.AtomicReference
import org.joml.Matrix4f

data class OModelCollisionBody(
    val boneName: String,
    val body: PhysicsRigidBody,
    val renderTransform: AtomicReference<Matrix4f> = AtomicReference(Matrix4f()),
)
