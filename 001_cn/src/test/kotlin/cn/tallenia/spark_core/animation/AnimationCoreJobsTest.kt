/*
 * Tests the animation core with the humanoid model's walk clip: pose sampling, root motion, notify
 * dispatch, turning, model sync and equipment binding. These run on a TestAnimatableMob in a bare
 * ServerLevel, driven by calling the tick entry points directly. A separate class starts a
 * StandInServer host with a pack holding a broken clip, to check that one failing animation does
 * not stop another. A rules class checks model index parsing, keyframe sampling, looping, fading
 * and notify phases in isolation. The expected numbers follow from the walk clip's keys and
 * timings, which the comments in each test state.
 */
package cn.tallenia.spark_core.animation

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.anim.AnimApplier
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchEvent
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventBus
import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotify
import cn.tallenia.spark_core.animation.anim.AnimNotifyPhase
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.anim.AnimNotifyPlayerSnapshot
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.animInstance
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OKeyFrame
import cn.tallenia.spark_core.animation.anim.sample.KeyframeSampler
import cn.tallenia.spark_core.animation.anim.sample.OfflineResolver
import cn.tallenia.spark_core.js.molang.JSMolangValue
import cn.tallenia.spark_core.js.molang.Vector3js
import org.joml.Vector3f
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.rotation.RotationMode
import cn.tallenia.spark_core.animation.rotation.TurnSystemIntegration
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import com.mojang.authlib.GameProfile
import io.netty.buffer.Unpooled
import net.minecraft.core.RegistryAccess
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/** An animatable mob as the NPC mixin makes one: its own controllers on a plain mob. */
class TestAnimatableMob(type: EntityType<out PathfinderMob>, level: Level) : PathfinderMob(type, level), IEntityAnimatable<TestAnimatableMob> {
    override val animatable: TestAnimatableMob get() = this
    override val animController = AnimController(this)
    override val modelController = ModelController(this)
    override val defaultModelIndex: ModelIndex get() = DefaultHumanoidModel.index
    override val ikChains: Map<String, FabrikChain3D> = HashMap()
    override val ikManager = IKManager()
    override val ikEnvironmentSnapshot: IkEnvironmentSnapshot? get() = animController.ikEnvironmentSnapshot

    companion object {
        /**
         * The attribute supplier is registered along with the type, so constructing a mob of this
         * type finds attributes for it.
         */
        val TYPE: EntityType<TestAnimatableMob> =
            EntityType.Builder.of(::TestAnimatableMob, MobCategory.CREATURE).sized(0.6f, 1.95f).build("test_animatable")
                .also { DefaultAttributes.put(it, Mob.createMobAttributes().build()) }
    }
}

class AnimationCoreJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own level built from a
     * fresh MinecraftServer.
     */
    private val level = ServerLevel(MinecraftServer(), Level.OVERWORLD)
    private val walk = AnimIndex(DefaultHumanoidModel.index, "walk")

    private fun spawnWithModel(): TestAnimatableMob {
        val mob = TestAnimatableMob(TestAnimatableMob.TYPE, level)
        level.addFreshEntity(mob)
        mob.modelController.setModel(DefaultHumanoidModel.index)
        return mob
    }

    /**
     * Each call runs one physics tick, and the timings below assume 0.05 s per tick: 10 ticks make
     * 0.5 s.
     */
    private fun tick(mob: TestAnimatableMob, times: Int) = repeat(times) { AnimApplier.dispatchPhysicsEntityTick(mob, 0, 1) }

    private fun degrees(radians: Double) = Math.toDegrees(radians)

    @Test
    fun bonesTakeTheSampledPoseEachTick() {
        val mob = spawnWithModel()
        assertNotNull(mob.animController.play(walk))
        val leg = mob.modelController.model!!.pose.getBonePose("rightLeg")
        // After the 0.2 s fade the leg follows its keys 30 -> -30 -> 30 degrees over 0.5 s halves.
        tick(mob, 5)
        // Five ticks are 0.25 s, halfway between the 30 and -30 keys, so the rotation is 0.
        assertEquals(0.0, degrees(leg.getLocalRotation().x), 1e-3)
        tick(mob, 5)
        // Ten ticks are 0.5 s, the -30 key itself.
        assertEquals(-30.0, degrees(leg.getLocalRotation().x), 1e-3)
        // The child bone is carried by its parent: the foot (11 px below the hip) swings with the leg.
        val foot = mob.modelController.model!!.pose.getBonePose("rightFoot").getSpaceBonePivot()
        val hip = leg.getSpaceBonePivot()
        // With the leg at -30 degrees, the 11/16-block hip-to-foot offset moves 11/16 · sin 30° ≈
        // 0.344 block along +z.
        assertEquals(11.0 / 16.0 * Math.sin(Math.toRadians(30.0)), (foot.z - hip.z).toDouble(), 1e-3)
    }

    @Test
    fun rootMotionFromThePlayedAnimationMovesTheEntity() {
        val mob = spawnWithModel()
        mob.animController.configureRootMotion(RootMotionConfig(enabled = true))
        mob.animController.play(walk)
        val start = mob.position()
        tick(mob, 11)
        // The root travels 32 px (2 blocks) a second forward: 0.1 block a tick after the first
        // tick, along +z for a body facing yaw 0.
        val moved = mob.position().subtract(start)
        // Eleven ticks but 1.0 block: the first tick moves nothing, then ten ticks at 0.1 block
        // make 1.0.
        assertEquals(1.0, moved.z, 0.02)
        assertEquals(0.0, moved.x, 1e-6)
        // The root bone's own z stays 0, which shows the motion was moved onto the entity rather
        // than left in the pose.
        assertEquals(0.0, mob.modelController.model!!.pose.getBonePose("root").getLocalPosition().z, 1e-9)
    }

    @Test
    fun animNotifiesReachTheEventBusListeners() {
        val mob = spawnWithModel()
        val events = mutableListOf<AnimNotifyDispatchEvent>()
        // The listener is closed in finally, so a failing test does not leave it attached for
        // later tests.
        val subscription = AnimNotifyEventBus.addListener { events += it }
        try {
            mob.animController.play(walk)
            tick(mob, 20)
        } finally {
            subscription.close()
        }
        val footsteps = events.filter { it.notifyName == "Footstep" }
        // Twenty ticks are 1 s, one full loop, so the Footstep notifies at 0.25 and 0.75 s fire
        // once each, in that order.
        assertEquals(listOf(0.25, 0.75), footsteps.map { (it.payload["startTime"] as Number).toDouble() })
        assertTrue(footsteps.all { it.phase == AnimNotifyPhase.POINT && it.entity === mob })
    }

    @Test
    fun bodyYawFollowsTheTurnSystem() {
        val mob = spawnWithModel()
        mob.yBodyRot = 0f
        val turn = TurnSystemIntegration()
        val parameters = mutableMapOf<String, Any>(
            "isOnGround" to true, "locomotion_has_input" to true, "locomotion_moving" to true,
            "locomotion_desired_yaw" to 90f, "speed" to 0.2f,
        )
        // 100 updates of 0.05 s give 5 s, enough for the body to settle within 1 degree of the
        // desired 90.
        repeat(100) { turn.update(mob, 0.05f, parameters) }
        assertEquals(90f, mob.yBodyRot, 1f)
    }

    @Test
    fun aTurnInPlaceEndsWhenItsCurveStops() {
        val mob = spawnWithModel()
        mob.yBodyRot = 0f
        val turn = TurnSystemIntegration().apply { autoRotateOnAnyInputWhileNotMovingInViewDirectionRotationMode = false }
        val parameters = mutableMapOf<String, Any>("isOnGround" to true, "rotation_mode" to RotationMode.VIEW_DIRECTION.ordinal)
        // The view is 90 degrees off the body; the turn clip's curve turns the body 45 degrees in one frame.
        turn.update(mob, 0.05f, parameters, mapOf("spark_rotation_yaw_speed" to 900f), externalViewYawDeg = 90f)
        // While the turn clip plays, the integration writes is_playing_turn back into the caller's
        // parameter map as 1f.
        assertEquals(1f, parameters["is_playing_turn"])
        assertEquals(45f, mob.yBodyRot, 1e-3f)
        // Now 45 degrees off, below the turn threshold, and the curve has stopped.
        turn.update(mob, 0.05f, parameters, mapOf("spark_rotation_yaw_speed" to 0f), externalViewYawDeg = 90f)
        assertEquals(0f, parameters["is_playing_turn"])
    }

    @Test
    fun modelIndexReachesTheClient() {
        val mob = spawnWithModel()
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY)
        val sent = ModelIndexSyncPayload(SparkSyncerTypes.ENTITY.get(), IntSyncData(mob.id), DefaultHumanoidModel.playerSlimIndex)
        ModelIndexSyncPayload.STREAM_CODEC.encode(buf, sent)
        // Encoding and decoding with empty registry access must give back a payload equal to the
        // one sent.
        val received = ModelIndexSyncPayload.STREAM_CODEC.decode(buf)
        assertEquals(sent, received)
        val player = ServerPlayer(level.server, level, GameProfile(UUID.randomUUID(), "viewer"))
        ModelIndexSyncPayload.handleInClient(received, object : IPayloadContext {
            override fun player(): Player = player
            override fun flow(): PacketFlow = PacketFlow.CLIENTBOUND
            override fun reply(payload: CustomPacketPayload) {}
            override fun disconnect(reason: Component) {}
            // enqueueWork runs the task at once on this thread, so the model change is visible as
            // soon as handleInClient returns.
            override fun enqueueWork(task: Runnable): CompletableFuture<Void> = CompletableFuture.runAsync(task, Runnable::run)
            override fun <T> enqueueWork(task: java.util.function.Supplier<T>): CompletableFuture<T> = CompletableFuture.completedFuture(task.get())
        })
        // The mob started with the default index, so ending with the slim player index shows the
        // handler found the mob by its id and applied the payload.
        assertEquals(DefaultHumanoidModel.playerSlimIndex, mob.modelController.model!!.index)
    }

    @Test
    fun equipmentBindsToBones() {
        val mob = spawnWithModel()
        val model = mob.modelController.model!!
        val binding = SparkEquipmentBindingRegistry.resolve(model.index, model.origin)
        // single() also requires exactly one main-hand attachment for a right main hand.
        val hand = binding.attachmentsForMainHand(mainHandIsLeft = false).single()
        assertEquals("rightItem", hand.bone)
        mob.animController.play(walk)
        tick(mob, 10)
        // The arm swings 25 degrees about its shoulder; the held item's bone (10 px below) goes with it.
        val item = model.pose.getBonePose(hand.bone).getSpaceBonePivot()
        val shoulder = model.pose.getBonePose("rightArm").getSpaceBonePivot()
        // The held item's pivot sits 10 px below the shoulder's, 0.625 block, so a 25 degree swing
        // moves it -0.625 · sin 25° ≈ -0.264 along z.
        val armLength = (22.0 - 12.0) / 16.0
        assertEquals(-armLength * Math.sin(Math.toRadians(25.0)), (item.z - shoulder.z).toDouble(), 1e-3)
    }
}

/** Animations played directly on NPCs of the started host, which runs them on its physics thread. */
class AnimationDirectPlayJobTest {
    @Test
    fun aKeyframeThatFailsToEvaluateCostsOnlyItsOwnAnimation(@TempDir gameDir: Path) {
        val file = gameDir.resolve("spark_core/broken/animations/spark_core/entity/humanoid/broken.animation.json")
        Files.createDirectories(file.parent)
        Files.writeString(gameDir.resolve("spark_core/broken/pack.json"), """{"id":"broken"}""")
        Files.writeString(file, """{"animations":{"bad":{"loop":true,"animation_length":1.0,"bones":{"rightLeg":{"rotation":{"0.0":["10 +",0,0],"1.0":[0,0,0]}}}}}}""")
        // The host takes its game folder from this property, so it must be set before start.
        System.setProperty("dbe.gameDir", gameDir.toString())
        val host = StandInServer(false, PrintStream(OutputStream.nullOutputStream()))
        host.start()
        val err = System.err
        val captured = ByteArrayOutputStream()
        // System.err is swapped for a capturing stream so the evaluation failure can be asserted;
        // the finally restores it before the host stops.
        System.setErr(PrintStream(captured, true))
        val walk: AnimInstance
        try {
            val level = host.player.level()
            // Two NPCs are placed 2 and 4 blocks along x from the player (x + 2i + 2); the first
            // is the good one, the second the broken one.
            val (good, bad) = List(2) { i ->
                BlankNpcSpawnService.create(level)!!.also {
                    it.moveTo(host.player.x + 2 * i + 2, host.player.y, host.player.z, 0f, 0f)
                    assertTrue(level.addFreshEntity(it))
                } as IEntityAnimatable<*>
            }
            walk = good.animController.play(AnimIndex(DefaultHumanoidModel.index, "walk"))!!
            // Playing the broken clip still returns an instance, because its bad rotation key
            // fails only when evaluated.
            assertNotNull(bad.animController.play(AnimIndex(DefaultHumanoidModel.index, "broken.bad")))
            // The first script evaluation starts the script engine, which takes a while.
            val deadline = System.nanoTime() + 60_000_000_000L
            // Ticks until the good walk reaches 0.5 s and the failure has been logged, or until
            // the deadline; the assertions then show which condition was missing.
            while ((walk.typedTime < 0.5f || "failed to evaluate" !in captured.toString()) && System.nanoTime() < deadline) {
                host.tick()
                Thread.sleep(20)
            }
        } finally {
            System.setErr(err)
            host.stop()
        }
        val log = captured.toString()
        assertTrue(walk.typedTime >= 0.5f, "the valid animation plays on: ${walk.typedTime}\n$log")
        assertTrue("spark_core:humanoid/broken.bad failed to evaluate" in log, log)
        // The failure must stay a logged evaluation error, with no crash message from the host in
        // the log.
        assertTrue("物理线程崩溃" !in log, log)
    }
}

class AnimationCoreRulesTest {
    private val level = ServerLevel(MinecraftServer(), Level.OVERWORLD)

    @Test
    fun modelIndexParsesOnlyTheFullForm() {
        // Only the full form with a bracketed kind before the id parses; without brackets or with
        // empty ones, parse returns null.
        val index = ModelIndex.parse("[entity]spark_core:humanoid")
        assertEquals(DefaultHumanoidModel.index, index)
        // toString produces text that parses back to the same index.
        assertEquals(index, ModelIndex.parse(index.toString()))
        assertEquals(null, ModelIndex.parse("spark_core:humanoid"))
        assertEquals(null, ModelIndex.parse("[]spark_core:humanoid"))
    }

    @Test
    fun keyframesHoldBeforeTheFirstAndAfterTheLastKeyAndJumpAtPrePost() {
        // Builds a vector with only x set, each component from a Molang value text.
        fun v(x: Float) = Vector3js(JSMolangValue("$x"), JSMolangValue("0"), JSMolangValue("0"))
        // Key 2 has different values on its two sides, 20 and 40, which is the jump the test name
        // refers to.
        val track = linkedMapOf(
            1f to OKeyFrame(v(10f), v(10f)),
            2f to OKeyFrame(v(20f), v(40f)),
            3f to OKeyFrame(v(60f), v(60f)),
        )
        val resolver = OfflineResolver()
        fun at(t: Float) = KeyframeSampler.sample(track, t, resolver, Vector3f()).x
        // Before the first key, its value 10 is held.
        assertEquals(10f, at(0f))
        // Halfway between key 1 (10) and key 2 (20).
        assertEquals(15f, at(1.5f))
        // Leaving key 2 starts from its post value: 40 -> 60.
        assertEquals(50f, at(2.5f))
        // After the last key, its value 60 is held.
        assertEquals(60f, at(9f))
        // An empty track leaves the passed vector unchanged, here x = -1.
        assertEquals(-1f, KeyframeSampler.sample(linkedMapOf(), 1f, resolver, Vector3f(-1f)).x)
    }

    @Test
    fun oneShotAnimationEndsAndLoopingOneWraps() {
        val mob = TestAnimatableMob(TestAnimatableMob.TYPE, level)
        val walk = animInstance(mob, AnimIndex(DefaultHumanoidModel.index, "walk"))!!
        walk.start()
        // 25 ticks of 0.05 s are 1.25 s; looping wraps the 1 s clip back to 0.25.
        repeat(25) { walk.physTick(1f, 0.05f) }
        assertEquals(0.25f, walk.typedTime, 1e-4f)
        val once = animInstance(mob, AnimIndex(DefaultHumanoidModel.index, "walk"))!!.apply {
            loopOverride = Loop.ONCE
            transitionMode = AnimInstance.TransitionMode.STATIC
        }
        once.start()
        // 21 ticks are 1.05 s, past the 1 s end, so a ONCE clip clamps its time at 1 and goes
        // IDLE.
        repeat(21) { once.physTick(1f, 0.05f) }
        assertEquals(1f, once.typedTime, 1e-4f)
        assertEquals(AnimState.IDLE, once.state)
        // An unknown clip name gives null rather than an instance.
        assertEquals(null, animInstance(mob, AnimIndex(DefaultHumanoidModel.index, "missing")))
    }

    @Test
    fun stateNotifiesBeginTickAndEndOnce() {
        val mob = TestAnimatableMob(TestAnimatableMob.TYPE, level)
        mob.modelController.setModel(DefaultHumanoidModel.index)
        val instance = mob.animController.play(AnimIndex(DefaultHumanoidModel.index, "walk"))!!
        instance.registerNotify(AnimNotify.State("Window", startTime = 0.3f, endTime = 0.45f))
        val phases = mutableListOf<AnimNotifyPhase>()
        val subscription = AnimNotifyEventBus.addListener { if (it.notifyName == "Window") phases += it.phase }
        try {
            // 12 controller ticks are 0.6 s, which spans the 0.3–0.45 s window before the clip
            // wraps, so it opens and closes once.
            repeat(12) { mob.animController.physTick() }
        } finally {
            subscription.close()
        }
        assertEquals(AnimNotifyPhase.BEGIN, phases.first())
        assertEquals(AnimNotifyPhase.END, phases.last())
        assertEquals(1, phases.count { it == AnimNotifyPhase.BEGIN })
        assertEquals(1, phases.count { it == AnimNotifyPhase.END })
        assertTrue(AnimNotifyPhase.TICK in phases)
    }

    @Test
    fun anOpenWindowEndsWhenItsAnimationFadesOut() {
        val mob = TestAnimatableMob(TestAnimatableMob.TYPE, level)
        mob.modelController.setModel(DefaultHumanoidModel.index)
        val first = mob.animController.play(AnimIndex(DefaultHumanoidModel.index, "walk"))!!
        first.registerNotify(AnimNotify.State("Window", startTime = 0f, endTime = 0.9f))
        val phases = mutableListOf<AnimNotifyPhase>()
        val subscription = AnimNotifyEventBus.addListener { if (it.notifyName == "Window") phases += it.phase }
        try {
            // Four ticks leave the first clip at 0.2 s, inside its 0–0.9 s window.
            repeat(4) { mob.animController.physTick() }
            // Playing the next animation fades the first one out while its window is still open.
            mob.animController.play(AnimIndex(DefaultHumanoidModel.index, "walk"))
            // Eight more ticks are 0.4 s, longer than the 0.2 s fade-out, so the first clip has
            // finished fading by the end.
            repeat(8) { mob.animController.physTick() }
        } finally {
            subscription.close()
        }
        assertEquals(AnimNotifyPhase.END, phases.last())
    }

    @Test
    fun stoppingDuringTheFadeInFadesOutFromTheWeightReached() {
        val mob = TestAnimatableMob(TestAnimatableMob.TYPE, level)
        val walk = animInstance(mob, AnimIndex(DefaultHumanoidModel.index, "walk"))!!
        walk.start()
        repeat(2) { walk.physTick(1f, 0.05f) }
        // Half way through the 0.2 s fade-in (weight 0.5), the 0.2 s fade-out goes down from there.
        walk.stop()
        walk.physTick(1f, 0.05f)
        // One 0.05 s tick of a 0.2 s fade-out removes 0.25 of weight: 0.5 - 0.25 = 0.25.
        assertEquals(0.25f, walk.currentWeight, 1e-4f)
    }

    @Test
    fun aPointNotifyAtTimeZeroFiresOnEveryLoop() {
        val mob = TestAnimatableMob(TestAnimatableMob.TYPE, level)
        val walk = AnimIndex(DefaultHumanoidModel.index, "walk")
        val loopStart = AnimNotify.Point("LoopStart", time = 0f)
        var fired = 0
        val subscription = AnimNotifyEventBus.addListener { if (it.notifyName == "LoopStart") fired++ }
        try {
            // A looping 1 s clip sampled every 0.3 s enters a new loop between 0.9 and 1.2 and between 1.8 and 2.1.
            for (i in 0..7) {
                // Raw times run 0, 0.3, …, 2.1; the clip time is raw % 1, which wraps at 1.2 (to
                // 0.2) and at 2.1 (to 0.1).
                val raw = i * 0.3f
                mob.animController.publishServerAnimNotifyPlayer(
                    AnimNotifyPlayerSnapshot(
                        "clip", AnimNotifyDispatchSource.QUEUED_CLIP, walk, 1f, Loop.TRUE, null, raw, raw % 1f, 1f, 1f, 0f,
                        null, "clip", true, listOf(loopStart), null, 0L,
                    )
                )
                mob.animController.physTick()
            }
        } finally {
            subscription.close()
        }
        // Three firings: the start at raw 0 plus the two wraps.
        assertEquals(3, fired)
    }
}
