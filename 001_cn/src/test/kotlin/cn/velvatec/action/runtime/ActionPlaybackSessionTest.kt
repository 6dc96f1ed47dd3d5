/*
 * A session plays a two-clip action of length 1.0, and each advance step reports window, marker,
 * section and status events for the stretch of time it covers. The section markers say which
 * section flows to which, and a jump closes any open window. A notify-graph runtime with its own
 * executor receives the window phases, ActionSectionFlow answers redirect and time-left queries
 * without a session, and the hit-stop runtime is driven by explicit nanosecond times. Every test
 * resolves each clip to 0.5 s, so the times below follow from that.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import com.google.gson.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionPlaybackSessionTest {
    /**
     * Nests nextSection and endAction under typedFields; with nextSection left empty, the section
     * flows to the next one in time, as B flows to C below.
     */
    private fun section(name: String, time: Double, next: String = "", endAction: Boolean = false) = ActionMarker(
        typeId = "dbe:section",
        name = name,
        time = time,
        parameters = JsonObject().apply {
            add("typedFields", JsonObject().apply {
                addProperty("nextSection", next)
                addProperty("endAction", endAction)
            })
        },
    )

    /**
     * Open from 0.2 to 0.5 of action time.
     */
    private val hitWindow = ActionWindow(typeId = "dbe:default_window", name = "hit", startTime = 0.2, endTime = 0.5)
    /**
     * Fires as playback crosses 0.3.
     */
    private val step = ActionMarker(typeId = "dbe:footstep", name = "step", time = 0.3)
    private val swing = ActionAnimationSegment(animationName = "swing", startTime = 0.0)
    private val recover = ActionAnimationSegment(animationName = "recover", startTime = 0.5)
    /**
     * A starts at 0.0, B at 0.4 and C at 0.6. A jumps past B to C, and C ends the action.
     */
    private val asset = ActionAsset(
        id = "combo",
        model = ActionModelBinding("dbe_npc:blank", "bedrock"),
        segments = listOf(swing, recover),
        windows = listOf(hitWindow),
        markers = listOf(section("A", 0.0, next = "C"), section("B", 0.4), section("C", 0.6, endAction = true), step),
    )

    private fun session(): ActionPlaybackSession {
        // The length function returns 0.5 for every clip, so swing covers 0 to 0.5 and recover
        // covers 0.5 to 1.0.
        val sequence = ActionAnimationSequence.resolve(asset.segments) { 0.5 }.getOrThrow()
        return ActionPlaybackSession(asset, sequence.length, animationSequence = sequence)
    }

    @Test
    fun `an action plays its clips, opens and closes its window, fires its marker and follows its sections`() {
        val session = session()
        assertEquals(1.0, session.snapshot().animationLength, 1e-9)
        assertTrue(session.play().events.any { it is ActionPlaybackEvent && it.signal == ActionPlaybackSignal.STARTED })

        // Going from 0 to 0.25 crosses the window start at 0.2; UPDATE events are filtered out, so
        // only the ENTER is left.
        val opened = session.advance(0.25).events
        assertEquals(listOf(ActionWindowPhase.ENTER), opened.filterIsInstance<ActionWindowEvent>().filter { it.phase != ActionWindowPhase.UPDATE }.map { it.phase })
        assertEquals(setOf(hitWindow.id), session.snapshot().activeWindowIds)

        // Going from 0.25 to 0.35 crosses the footstep at 0.3.
        assertEquals(listOf(step.id), session.advance(0.1).events.filterIsInstance<ActionMarkerEvent>().map { it.marker.id })

        // Section A flows to C, skipping B: the window closes for the jump.
        val jump = session.advance(0.2).events
        val jumped = jump.filterIsInstance<ActionPlaybackEvent>().single { it.signal == ActionPlaybackSignal.JUMPED }
        assertEquals("A" to "C", jumped.sourceSectionName to jumped.targetSectionName)
        assertEquals(ActionWindowExitReason.ACTION_JUMP, jump.filterIsInstance<ActionWindowEvent>().single { it.phase == ActionWindowPhase.EXIT }.exitReason)
        assertEquals("C", session.currentSectionName())
        assertEquals(0.75, session.snapshot().position, 1e-6)

        // C ends the action when its clip has played out.
        val end = session.advance(1.0)
        assertEquals(ActionPlaybackStatus.COMPLETED, end.snapshot.status)
        assertEquals(1.0, end.snapshot.position, 1e-5)
    }

    @Test
    fun `a window passed in one step still ends its notify graph when the graph closed it on enter`() {
        val phases = mutableListOf<ActionNotifyGraphPhase>()
        // Asks to close on every frame it gets, including the first one at ENTER.
        val notifyGraphs = ActionNotifyGraphRuntime(object : ActionNotifyGraphExecutor {
            override fun execute(frame: ActionNotifyGraphFrame) {
                phases += frame.phase
                frame.control.requestClose()
            }
        })
        val sequence = ActionAnimationSequence.resolve(asset.segments) { 0.5 }.getOrThrow()
        // The markers are removed so that no section jump ends the window early.
        val session = ActionPlaybackSession(asset.copy(markers = emptyList()), sequence.length, notifyGraphRuntime = notifyGraphs, animationSequence = sequence)
        session.play()
        // The hit window (0.2 to 0.5) opens and closes within this one step.
        session.advance(0.6)
        assertEquals(listOf(ActionNotifyGraphPhase.ENTER, ActionNotifyGraphPhase.EXIT), phases)
        assertTrue(notifyGraphs.snapshot().activeWindowIds.isEmpty())
    }

    @Test
    fun `section flow can be redirected at runtime and reports the time left`() {
        val flow = ActionSectionFlow(asset.markers, ActionAnimationSequence.resolve(asset.segments) { 0.5 }.getOrThrow())
        // A runs from 0 to 0.4, then C runs from 0.6 to 1.0: 0.4 + 0.4.
        assertEquals(0.4 + 0.4, flow.terminalRemaining(0.0, 1.0)!!, 1e-9)
        assertTrue(flow.setNextSection("A", "B"))
        assertFalse(flow.nextTransition(0.1, 1.0)!!.redirected)
        // A target that names no section is refused.
        assertFalse(flow.setNextSection("A", "Missing"))
        // B flows on to C, which ends the action at the end of its clip.
        assertEquals(0.9, flow.terminalRemaining(0.1, 1.0)!!, 1e-9)
        // A loop through sections never ends.
        assertTrue(flow.setNextSection("B", "A"))
        // With B going back to A, no end is reachable, so there is no time left to report.
        assertNull(flow.terminalRemaining(0.1, 1.0))
    }

    @Test
    fun `hit stop slows its owner for its duration only`() {
        val owner = Any()
        // A multiplier of 0.25 lasting 0.1 s, starting at time 0.
        assertTrue(ActionHitStopRuntime.apply(owner, 0.25, 0.1, nowNanos = 0L))
        assertEquals(0.25, ActionHitStopRuntime.multiplier(owner, nowNanos = 50_000_000L))
        // A speed-up is refused and leaves the hit stop in place.
        assertFalse(ActionHitStopRuntime.apply(owner, 2.0, 0.1, nowNanos = 60_000_000L))
        assertEquals(0.25, ActionHitStopRuntime.multiplier(owner, nowNanos = 60_000_000L))
        // 100_000_000 ns is exactly 0.1 s, so at that moment the hit stop has already ended.
        assertEquals(1.0, ActionHitStopRuntime.multiplier(owner, nowNanos = 100_000_000L))
    }
}
