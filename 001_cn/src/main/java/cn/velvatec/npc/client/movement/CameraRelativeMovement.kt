/*
 * Rewrites the player's movement input on each input update while the camera is target-locking, so
 * the movement keys act relative to the camera's yaw instead of the player's facing. The impulses
 * are rotated into a world-space XZ vector using the camera yaw. That vector passes through the
 * combat spacing limiter when a target resolves. It is then projected back onto the player's own
 * forward and left axes and written into the same input object.
 */
package cn.velvatec.npc.client.movement

import cn.velvatec.npc.client.camera.CameraController
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent
import net.neoforged.neoforge.common.NeoForge
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@OnlyIn(Dist.CLIENT)
object CameraRelativeMovement {

    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onMovementInput(event: MovementInputUpdateEvent) {
        val player = event.entity ?: return
        // Without a target lock the input is left untouched, so normal player-relative movement
        // applies.
        if (!CameraController.isTargetLocking(player)) {
            return
        }

        val input = event.input
        val forwardImpulse = input.forwardImpulse
        val leftImpulse = input.leftImpulse
        // With no input there is nothing to rotate, so the spacing lookup and limiter are skipped
        // while standing still.
        if (forwardImpulse == 0f && leftImpulse == 0f) {
            return
        }

        // Turn the input into a world-space direction relative to the camera's yaw
        val cameraYawRadians = Math.toRadians(Minecraft.getInstance().gameRenderer.mainCamera.yRot.toDouble())
        // At yaw 0, forward 1 maps to (0, 1) along Z and left 1 maps to (1, 0) along X. At yaw 90,
        // forward 1 maps to (-1, 0).
        val worldX = -sin(cameraYawRadians) * forwardImpulse + cos(cameraYawRadians) * leftImpulse
        val worldZ = cos(cameraYawRadians) * forwardImpulse + sin(cameraYawRadians) * leftImpulse
        val horizontalLength = sqrt(worldX * worldX + worldZ * worldZ)
        // Guards the division below against a zero-length vector.
        if (horizontalLength <= 1.0E-6) {
            return
        }

        // The direction is rescaled to the raw input magnitude, so a diagonal input of 1 and 1
        // keeps a strength of about 1.414.
        val originalStrength = sqrt((forwardImpulse * forwardImpulse + leftImpulse * leftImpulse).toDouble()).toFloat()
        var movementDirectionX = (worldX / horizontalLength) * originalStrength
        var movementDirectionZ = (worldZ / horizontalLength) * originalStrength

        val target = CombatSpacingTargetResolver.resolveTarget(player)
        if (target != null) {
            val spacingEvaluation = CombatSpacingService.evaluate(player, target)
            // Whatever the limiter returns replaces the direction wholesale, length included. It
            // is computed from both XZ positions and the distance the spacing service reports for
            // this player and target.
            val limitedMovement = CombatSpacingMovementLimiter.limitApproach(
                player.x,
                player.z,
                target.x,
                target.z,
                spacingEvaluation.requiredDistance,
                movementDirectionX,
                movementDirectionZ,
            )
            movementDirectionX = limitedMovement.x
            movementDirectionZ = limitedMovement.z
        }

        // Project the world-space direction back onto the player's own forward/left axes
        val playerYawRadians = Math.toRadians(player.yRot.toDouble())
        val playerForwardX = -sin(playerYawRadians)
        val playerForwardZ = cos(playerYawRadians)
        val playerLeftX = cos(playerYawRadians)
        val playerLeftZ = sin(playerYawRadians)

        // These are dot products against the player's axes. With camera yaw 90 and player yaw 0, a
        // forward input of 1 becomes forward 0 and left -1. When both yaws match and nothing is
        // limited, the impulses come back as they went in.
        input.forwardImpulse = (movementDirectionX * playerForwardX + movementDirectionZ * playerForwardZ).toFloat()
        input.leftImpulse = (movementDirectionX * playerLeftX + movementDirectionZ * playerLeftZ).toFloat()
    }
}
