/*
 * Tests RotationCore, which holds root, body and head yaw and takes one-shot and continuous
 * requests per owner and axis. Each tick takes a tick number, a scene (target and movement) and
 * per-axis speeds. It returns a frame with previous and current poses, the set of changed axes and
 * a plan.
 */
package cn.velvatec.npc.ai.rotation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RotationCoreTest {
    private val still = RotationScene(hasTarget = false, moving = false, movementYaw = null)
    /**
     * A speed of 10 per axis is the per-tick step when free axes follow movement. The one-shot in
     * the first test moves 30 per tick, so one-shots are not held to these speeds.
     */
    private val speeds = RotationAxisSpeeds(10f, 10f, 10f)

    private fun core() = RotationCore(RotationPose(0f, 0f, 0f))

    @Test
    fun oneShotReachesItsYawInItsDurationThenEnds() {
        val core = core()
        core.submit(RotationRequestSpec.OneShot("node", mapOf(RotationAxis.HEAD to RotationAxisRequest.OneShot(90f, 3))), 0)
        // 90 over 3 ticks is 30 per tick, linear: 30, 60, 90. At tick 4 the request is gone.
        val yaws = (1L..3L).map { core.tick(it, still, speeds).frame.current.headYaw }
        assertEquals(listOf(30f, 60f, 90f), yaws)
        assertTrue(core.activeRequests(4).isEmpty())
        // The body was never asked for and stays.
        assertEquals(0f, core.frame.current.bodyYaw)
    }

    @Test
    fun continuousTurnsAtItsRateUntilItExpires() {
        val core = core()
        core.submit(
            RotationRequestSpec.Continuous("look", mapOf(RotationAxis.BODY to RotationAxisRequest.Continuous(90f, 20f)), expiresAtTick = 3),
            0,
        )
        // At 20 per tick, the body reaches 60 after ticks 0 to 2. From tick 3, the expiry tick, it
        // holds at 60, so a request is not applied at its expiresAtTick.
        val yaws = (0L..4L).map { core.tick(it, still, speeds).frame.current.bodyYaw }
        assertEquals(listOf(20f, 40f, 60f, 60f, 60f), yaws)
    }

    @Test
    fun oneShotOutranksContinuousAndAnOwnersNewRequestReplacesItsOld() {
        val core = core()
        core.submit(RotationRequestSpec.Continuous("look", mapOf(RotationAxis.ROOT to RotationAxisRequest.Continuous(-90f, 90f)), 100), 0)
        core.submit(RotationRequestSpec.OneShot("turn", mapOf(RotationAxis.ROOT to RotationAxisRequest.OneShot(45f, 0))), 0)
        // A one-shot with duration 0 sets root to 45 at once and overrides the continuous request
        // on the same axis.
        assertEquals(45f, core.tick(1, still, speeds).frame.current.rootYaw)
        // The one-shot is done; the continuous request takes the axis again.
        assertEquals(-45f, core.tick(2, still, speeds).frame.current.rootYaw)
        // A new request from owner "look" replaces its old one, leaving one active request. Root
        // moves from -45 to 0 in one step at 90 per tick, and cancel reports one request removed.
        core.submit(RotationRequestSpec.Continuous("look", mapOf(RotationAxis.ROOT to RotationAxisRequest.Continuous(0f, 90f)), 100), 2)
        assertEquals(1, core.activeRequests(3).size)
        assertEquals(0f, core.tick(3, still, speeds).frame.current.rootYaw)
        assertEquals(1, core.cancel("look", RotationRequestType.CONTINUOUS))
    }

    @Test
    fun whileMovingFreeAxesFollowTheMovementButTheHeadKeepsToItsTarget() {
        val core = core()
        val result = core.tick(1, RotationScene(hasTarget = true, moving = true, movementYaw = 50f), speeds)
        // Root and body turn toward the movement yaw 50 by at most 10 per tick. The head is left
        // alone because there is a target.
        assertEquals(setOf(RotationAxis.ROOT, RotationAxis.BODY), result.changedAxes)
        assertEquals(10f, result.frame.current.bodyYaw)
        assertEquals(0f, result.frame.current.headYaw)
        // Across the +-180 seam the short way is taken and the previous yaw stays next to the current one.
        val seam = RotationCore(RotationPose(170f, 170f, 170f))
        // From 170 to -170 the short way is +20, so one step of 10 gives 180, and previous stays
        // 170 rather than a wrapped value.
        val frame = seam.tick(1, RotationScene(hasTarget = false, moving = true, movementYaw = -170f), speeds).frame
        assertEquals(180f, frame.current.rootYaw, 1e-4f)
        assertEquals(170f, frame.previous.rootYaw, 1e-4f)
    }

    @Test
    fun aHalfTurnFollowsTheLeadingAxisDirection() {
        val core = RotationCore(RotationPose(0f, 0f, 0f))
        // The head (leading while there is a target) turns left to -100; the body asked for 179.9 (short way:
        // right) turns left too, so head and body don't twist apart.
        core.submit(
            RotationRequestSpec.OneShot(
                "turn",
                mapOf(
                    RotationAxis.HEAD to RotationAxisRequest.OneShot(-100f, 10),
                    RotationAxis.BODY to RotationAxisRequest.OneShot(179.9f, 10),
                ),
            ),
            0,
        )
        val result = core.tick(1, RotationScene(hasTarget = true, moving = false, movementYaw = null), speeds)
        // With a target, the head leads and turns left to -100. The body's 179.9 would be reached
        // the short way by turning right, but the body follows LEFT, so its yaw is negative after
        // one tick.
        assertEquals(RotationDirection.LEFT, result.plan.dominantDirection)
        assertTrue(result.frame.current.bodyYaw < 0f)
    }
}
