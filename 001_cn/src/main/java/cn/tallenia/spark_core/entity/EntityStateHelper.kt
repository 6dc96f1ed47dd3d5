package cn.tallenia.spark_core.entity

import net.minecraft.client.player.Input
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/**
 * This is a squared speed, so the threshold is 0.01 blocks per tick horizontally.
 */
private const val MOVE_EPSILON_SQR = 1.0e-4

/** True when the entity moves horizontally. */
fun moveCheck(entity: Entity): Boolean {
    val v = entity.deltaMovement
    return v.x * v.x + v.z * v.z > MOVE_EPSILON_SQR
}

/** True when the entity moves horizontally against its facing. */
fun moveBackCheck(entity: Entity): Boolean {
    if (!moveCheck(entity)) return false
    // Pitch 0 gives a flat facing vector. A negative dot product means the motion points more than
    // 90 degrees away from facing.
    val look = Vec3.directionFromRotation(0f, entity.yRot)
    val v = entity.deltaMovement
    return v.x * look.x + v.z * look.z < 0.0
}

/** True while the entity is in the air and moving down. */
fun isFalling(entity: Entity): Boolean = !entity.onGround() && entity.deltaMovement.y < 0.0

/** True when nothing solid is within [minDistance] blocks under the entity. */
fun Entity.isAboveGround(minDistance: Double): Boolean {
    if (onGround()) return false
    // The box is stretched down by minDistance; if nothing collides there, nothing solid is within
    // that gap.
    return level().noCollision(this, boundingBox.expandTowards(0.0, -minDistance, 0.0))
}

/** A separate copy of the movement input, so changing it leaves the original as it was. */
fun Input.copy(): Input = Input().also {
    it.up = up
    it.down = down
    it.left = left
    it.right = right
    it.jumping = jumping
    it.shiftKeyDown = shiftKeyDown
    it.forwardImpulse = forwardImpulse
    it.leftImpulse = leftImpulse
}
