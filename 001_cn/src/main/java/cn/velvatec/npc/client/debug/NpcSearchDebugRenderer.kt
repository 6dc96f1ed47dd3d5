/*
 * Client-only debug overlay that shows, for each NPC entity, the search rays and a score label
 * pushed in from elsewhere, and lets the player switch the feature with a key. pushRay and
 * pushScore store per-entity snapshots that expire after a number of game ticks. prune drops
 * expired entries before each render and each label lookup. Each frame after entities, every ray
 * is drawn twice: once depth-tested and opaque, then once without depth and faint. The enabled
 * flag is sent to the server on each toggle, and sent again while enabled whenever the player or
 * dimension changes.
 */
package cn.velvatec.npc.client.debug

import cn.velvatec.npc.network.debug.C2SSetNpcSearchDebugPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugRenderTypes
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round
import kotlin.math.sqrt
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.client.settings.KeyModifier
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Matrix4f

@OnlyIn(Dist.CLIENT)
object NpcSearchDebugRenderer {
    /**
     * A ray recorded relative to where the entity's eye was when it was pushed; blocked picks the
     * red colour instead of white.
     */
    data class DebugLine(
        val from: Vec3,
        val to: Vec3,
        val blocked: Boolean,
    ) {
        // Moves the line so it starts at currentFrom, keeping its direction and length.
        fun reanchorTo(currentFrom: Vec3): DebugLine {
            // Example: from (0,64,0), to (5,64,0), currentFrom (1,65,0) gives offset (1,1,0) and a
            // new end of (6,65,0).
            val offset = currentFrom.subtract(from)
            return DebugLine(
                from = currentFrom,
                to = to.add(offset),
                blocked = blocked,
            )
        }
    }

    /**
     * Colours are packed with alpha in the top byte, as rgbaToFloats reads them. The ghost
     * variants keep the same RGB but use alpha 0x59, about 0.35.
     */
    private const val CLEAR_RAY_COLOR = 0xFFFFFFFF.toInt()
    private const val BLOCKED_RAY_COLOR = 0xFFFF3333.toInt()
    private const val CLEAR_RAY_GHOST_COLOR = 0x59FFFFFF.toInt()
    private const val BLOCKED_RAY_GHOST_COLOR = 0x59FF3333

    fun register(modEventBus: IEventBus) {
        modEventBus.addListener(::onRegisterKeyMappings)
        NeoForge.EVENT_BUS.register(this)
    }

    /**
     * Defaults to N and only fires in-game; onClientTick ignores it while any screen is open.
     */
    private val toggleKey =
        KeyMapping(
            "key.dbe_npc.search_debug",
            KeyConflictContext.IN_GAME,
            KeyModifier.NONE,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_N,
            "key.categories.dbe_npc",
        )

    /**
     * Both maps are keyed by entity id. ConcurrentHashMap lets prune remove entries while other
     * code iterates or writes without throwing ConcurrentModificationException.
     */
    private val raySnapshots = ConcurrentHashMap<Int, RaySnapshot>()
    private val scoreSnapshots = ConcurrentHashMap<Int, ScoreSnapshot>()
    private var enabled = false
    /**
     * Identity of the player and dimension at the last sync, compared by needsResync; -1 and null
     * mean nothing has been synced.
     */
    private var lastSyncedPlayerUuid: UUID? = null
    private var lastSyncedPlayerEntityId = -1
    private var lastSyncedDimension: ResourceKey<Level>? = null

    /**
     * Does nothing without a client level. A negative id, a non-positive ttl or an empty list
     * removes that entity's snapshot instead. Example: gameTime 1000 and ttl 20 give expireTick
     * 1020, so the rays render through tick 1020 and are pruned at 1021.
     */
    fun pushRay(
        entityId: Int,
        ttlTicks: Int,
        lines: List<DebugLine>,
    ) {
        val level = Minecraft.getInstance().level ?: return
        if (entityId < 0 || ttlTicks <= 0 || lines.isEmpty()) {
            raySnapshots.remove(entityId)
            return
        }
        raySnapshots[entityId] =
            RaySnapshot(
                lines = lines,
                expireTick = level.gameTime + ttlTicks.coerceAtLeast(1),
            )
    }

    /**
     * Same rules as pushRay, except that a NaN or infinite score clears the entry and a negative
     * ray count is clamped to 0.
     */
    fun pushScore(
        entityId: Int,
        ttlTicks: Int,
        score: Double,
        visibleRayCount: Int,
        allowed: Boolean,
    ) {
        val level = Minecraft.getInstance().level ?: return
        if (entityId < 0 || ttlTicks <= 0 || !score.isFinite()) {
            scoreSnapshots.remove(entityId)
            return
        }
        scoreSnapshots[entityId] =
            ScoreSnapshot(
                score = score,
                visibleRayCount = visibleRayCount.coerceAtLeast(0),
                allowed = allowed,
                expireTick = level.gameTime + ttlTicks.coerceAtLeast(1),
            )
    }

    /**
     * Prunes first, so an expired score yields null rather than stale text.
     */
    @JvmStatic
    fun scoreText(entityId: Int): Component? {
        val level = Minecraft.getInstance().level ?: return null
        prune(level.gameTime)
        val snapshot = scoreSnapshots[entityId] ?: return null
        return Component.literal(formatScore(snapshot))
    }

    private fun onRegisterKeyMappings(event: RegisterKeyMappingsEvent) {
        event.register(toggleKey)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        val minecraft = Minecraft.getInstance()
        // Leaving the world wipes all snapshots and the sync identity. After a rejoin, needsResync
        // is then true and the enabled flag is re-sent if still on.
        if (minecraft.player == null || minecraft.level == null) {
            clearSnapshots()
            clearSyncState()
            return
        }
        // This runs before the screen check, so a respawn or dimension change is re-synced even
        // while a menu is open.
        if (enabled && needsResync(minecraft)) {
            syncEnabled(minecraft)
        }
        if (minecraft.screen != null) {
            return
        }

        // Drains every queued press; two presses in one tick toggle twice and send two payloads.
        while (toggleKey.consumeClick()) {
            enabled = !enabled
            if (!enabled) {
                clearSnapshots()
            }
            syncEnabled(minecraft)
            // The true argument shows the message above the hotbar rather than in chat.
            minecraft.player?.displayClientMessage(
                Component.literal(
                    "NPC Search Debug: ${if (enabled) "ON" else "OFF"}",
                ),
                true,
            )
        }
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return
        }
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return
        // Nothing is drawn while the GUI is hidden, and snapshots are not pruned on those frames.
        if (minecraft.options.hideGui) {
            return
        }
        prune(level.gameTime)
        if (raySnapshots.isEmpty()) {
            return
        }

        val camPos = event.camera.position
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(true)
        val poseStack = event.poseStack
        val bufferSource = minecraft.renderBuffers().bufferSource()

        poseStack.pushPose()
        // Line vertices are in world coordinates, so the pose is shifted by the camera position to
        // make them camera-relative.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        val depthLineBuffer = bufferSource.getBuffer(RenderType.lines())
        drawRayLayer(level, poseStack, depthLineBuffer, partialTick, ghost = false)
        // The second pass ignores depth, so ray segments behind blocks still show faintly over the
        // opaque pass.
        val ghostLineBuffer = bufferSource.getBuffer(DebugRenderTypes.linesNoDepth())
        drawRayLayer(level, poseStack, ghostLineBuffer, partialTick, ghost = true)
        poseStack.popPose()
        // Flushes both line buffers now, inside this render stage.
        bufferSource.endBatch()
    }

    private fun drawRayLayer(
        level: Level,
        poseStack: PoseStack,
        buffer: VertexConsumer,
        partialTick: Float,
        ghost: Boolean,
    ) {
        for ((entityId, snapshot) in raySnapshots) {
            // Entities not loaded on the client are skipped, but their snapshots stay until they
            // expire.
            val entity = level.getEntity(entityId) ?: continue
            val currentEye = entity.getEyePosition(partialTick)
            for (line in snapshot.lines) {
                val color =
                    if (ghost) {
                        if (line.blocked) BLOCKED_RAY_GHOST_COLOR else CLEAR_RAY_GHOST_COLOR
                    } else {
                        if (line.blocked) BLOCKED_RAY_COLOR else CLEAR_RAY_COLOR
                    }
                // Anchoring to the interpolated current eye keeps rays attached to a moving NPC
                // between pushes.
                val reanchored = line.reanchorTo(currentEye)
                drawLine(poseStack, buffer, reanchored.from, reanchored.to, color)
            }
        }
    }

    private fun clearSnapshots() {
        raySnapshots.clear()
        scoreSnapshots.clear()
    }

    private fun clearSyncState() {
        lastSyncedPlayerUuid = null
        lastSyncedPlayerEntityId = -1
        lastSyncedDimension = null
    }

    private fun needsResync(minecraft: Minecraft): Boolean {
        val player = minecraft.player ?: return false
        val level = minecraft.level ?: return false
        // A respawn or dimension change gives the player a new entity id, which triggers a resend.
        return lastSyncedPlayerUuid != player.uuid ||
            lastSyncedPlayerEntityId != player.id ||
            lastSyncedDimension != level.dimension()
    }

    private fun syncEnabled(minecraft: Minecraft) {
        val player = minecraft.player ?: return
        val level = minecraft.level ?: return
        // The identity fields are updated only after a send, and nothing is sent without a player
        // and level.
        PacketDistributor.sendToServer(C2SSetNpcSearchDebugPayload(enabled))
        lastSyncedPlayerUuid = player.uuid
        lastSyncedPlayerEntityId = player.id
        lastSyncedDimension = level.dimension()
    }

    private fun prune(worldTick: Long) {
        // The comparison is strict, so a snapshot survives the tick equal to its expireTick.
        raySnapshots.entries.removeIf { (_, snapshot) -> snapshot.expireTick < worldTick }
        scoreSnapshots.entries.removeIf { (_, snapshot) -> snapshot.expireTick < worldTick }
    }

    private fun drawLine(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        start: Vec3,
        end: Vec3,
        rgba: Int,
    ) {
        val (r, g, b, a) = rgbaToFloats(rgba)
        val matrix = poseStack.last().pose()
        val dx = (end.x - start.x).toFloat()
        val dy = (end.y - start.y).toFloat()
        val dz = (end.z - start.z).toFloat()
        // The lines render type uses the normal as the line direction. Example: start (0,0,0), end
        // (3,4,0) gives length 5 and normal (0.6,0.8,0).
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        val nx = if (len > 1.0e-6f) dx / len else 0f
        // A zero-length line gets the up vector (0,1,0) as its normal instead of dividing by zero.
        val ny = if (len > 1.0e-6f) dy / len else 1f
        val nz = if (len > 1.0e-6f) dz / len else 0f

        buffer
            .addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
        buffer
            .addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
    }

    private fun rgbaToFloats(rgba: Int): FloatArray {
        // Example: 0x59FF3333 gives a≈0.349, r=1, g=0.2, b=0.2. The array is ordered r, g, b, a so
        // drawLine can destructure it.
        val a = (rgba ushr 24 and 0xFF) / 255f
        val r = (rgba ushr 16 and 0xFF) / 255f
        val g = (rgba ushr 8 and 0xFF) / 255f
        val b = (rgba and 0xFF) / 255f
        return floatArrayOf(r, g, b, a)
    }

    private fun formatScore(snapshot: ScoreSnapshot): String {
        if (!snapshot.score.isFinite()) {
            return "score ?"
        }
        // round uses half-even rounding, so 12.5 shows as 12 and 13.5 as 14. Example output:
        // "score 42 ray 3 ok".
        return "score ${round(snapshot.score).toInt()} ray ${snapshot.visibleRayCount} ${if (snapshot.allowed) "ok" else "wait"}"
    }

    /**
     * expireTick is in level game time, compared against it in prune.
     */
    private data class RaySnapshot(
        val lines: List<DebugLine>,
        val expireTick: Long,
    )

    private data class ScoreSnapshot(
        val score: Double,
        val visibleRayCount: Int,
        val allowed: Boolean,
        val expireTick: Long,
    )
}
