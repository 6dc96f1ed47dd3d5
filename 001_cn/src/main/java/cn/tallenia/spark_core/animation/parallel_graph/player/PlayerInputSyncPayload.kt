/*
 * Carries a client's movement intent (forward and left impulse, sprint, jump, and two mode floats)
 * to the server and keeps the newest value per player UUID. sendToServer builds and sends the
 * payload on the client, and the codec normalizes both mode floats on write and on read.
 * handleInServer clamps the axes and stores a StoredServerInput that also remembers the last
 * non-zero intent and when it arrived. Readers choose between the raw latest value
 * (resolveCurrentServerInput) and a held value (resolveServerInput), where a zero packet within
 * 150 ms of a non-zero one reuses the earlier intent. The private map is only emptied by
 * clearPlayerInput.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import java.util.UUID
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import kotlin.math.abs

/**
 * 玩家输入同步payload
 * 仅同步输入意图，不同步最终速度。
 */
data class PlayerInputSyncPayload(
    val forwardImpulse: Float,
    val leftImpulse: Float,
    val isSprinting: Boolean,
    val jumpInputActive: Boolean = false,
    val backwardWalkMode: Float = 0f,
    val jumpAnimationMode: Float = 0f
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<PlayerInputSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("spark_core", "player_input_sync")
        )

        /**
         * Reads must mirror writes in order and type: float, float, boolean, boolean, float,
         * float. Reordering one side without the other shifts every later field.
         */
        @JvmStatic
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, PlayerInputSyncPayload>(
            { buf, payload ->
                buf.writeFloat(payload.forwardImpulse)
                buf.writeFloat(payload.leftImpulse)
                buf.writeBoolean(payload.isSprinting)
                buf.writeBoolean(payload.jumpInputActive)
                // Both mode floats are normalized here and again on decode, so a receiver sees
                // normalized modes whichever side produced the value.
                buf.writeFloat(LocomotionBackwardWalkMode.normalize(payload.backwardWalkMode))
                buf.writeFloat(JumpAnimationMode.normalize(payload.jumpAnimationMode))
            },
            { buf ->
                PlayerInputSyncPayload(
                    forwardImpulse = buf.readFloat(),
                    leftImpulse = buf.readFloat(),
                    isSprinting = buf.readBoolean(),
                    jumpInputActive = buf.readBoolean(),
                    backwardWalkMode = LocomotionBackwardWalkMode.normalize(buf.readFloat()),
                    jumpAnimationMode = JumpAnimationMode.normalize(buf.readFloat())
                )
            }
        )

        // 服务端输入存储
        private val serverPlayerInputs = mutableMapOf<UUID, StoredServerInput>()

        /**
         * Compared squared against the squared input magnitude, so any (forward, left) vector
         * longer than 0.0001 counts as real intent.
         */
        private const val INPUT_NON_ZERO_EPSILON = 0.0001f
        private const val SERVER_INPUT_ZERO_HOLD_MILLIS = 150L
        /**
         * 150 ms is 150,000,000 ns, the window in which a zero packet may be replaced by the last
         * non-zero input.
         */
        private const val SERVER_INPUT_ZERO_HOLD_NANOS = SERVER_INPUT_ZERO_HOLD_MILLIS * 1_000_000L

        /**
         * 服务端接收payload的入口
         */
        @JvmStatic
        fun handleInServer(payload: PlayerInputSyncPayload, context: IPayloadContext) {
            // The store runs inside enqueueWork rather than directly in the handler, so the map
            // update happens when the context's work queue runs.
            context.enqueueWork {
                // Payloads whose sender is not a ServerPlayer are dropped without storing
                // anything.
                val serverPlayer = context.player() as? ServerPlayer ?: return@enqueueWork
                // Axes are clamped before storage: 1.7 becomes 1, -3 becomes -1, and NaN or
                // infinity become 0.
                val forwardImpulse = sanitizePlayerInputAxis(payload.forwardImpulse)
                val leftImpulse = sanitizePlayerInputAxis(payload.leftImpulse)
                val nowNanos = System.nanoTime()
                val previousInput = serverPlayerInputs[serverPlayer.uuid]
                val nonZeroMagnitudeSq = forwardImpulse * forwardImpulse + leftImpulse * leftImpulse
                // Example: forward 0.00005 and left 0.00005 give 5e-9, below 1e-8, so this counts
                // as no intent.
                val hasNonZeroIntent = nonZeroMagnitudeSq > INPUT_NON_ZERO_EPSILON * INPUT_NON_ZERO_EPSILON

                // The last-non-zero fields change only when this packet has intent. Otherwise they
                // are copied from the previous entry. A first-ever zero packet stores 0, 0, its
                // own sprint flag and the Long.MIN_VALUE "never" marker.
                serverPlayerInputs[serverPlayer.uuid] = StoredServerInput(
                    forwardImpulse = forwardImpulse,
                    leftImpulse = leftImpulse,
                    isSprinting = payload.isSprinting,
                    jumpInputActive = payload.jumpInputActive,
                    backwardWalkMode = LocomotionBackwardWalkMode.normalize(payload.backwardWalkMode),
                    jumpAnimationMode = JumpAnimationMode.normalize(payload.jumpAnimationMode),
                    receivedAtNanos = nowNanos,
                    lastNonZeroForwardImpulse = if (hasNonZeroIntent) forwardImpulse else previousInput?.lastNonZeroForwardImpulse ?: 0f,
                    lastNonZeroLeftImpulse = if (hasNonZeroIntent) leftImpulse else previousInput?.lastNonZeroLeftImpulse ?: 0f,
                    lastNonZeroSprinting = if (hasNonZeroIntent) payload.isSprinting else previousInput?.lastNonZeroSprinting ?: payload.isSprinting,
                    lastNonZeroAtNanos = if (hasNonZeroIntent) nowNanos else previousInput?.lastNonZeroAtNanos ?: Long.MIN_VALUE
                )
                // The final argument tells diagnostics whether this player already had a stored
                // entry before this packet.
                PlayerInputWarmupDiagnostics.recordServerPayloadReceive(
                    serverPlayer,
                    forwardImpulse,
                    leftImpulse,
                    payload.jumpInputActive,
                    payload.isSprinting,
                    previousInput != null
                )
            }
        }

        /**
         * 服务端获取玩家输入
         * @return Triple(forwardImpulse, leftImpulse, isSprinting) 或 null
         */
        @JvmStatic
        fun getServerInput(player: Player): Triple<Float, Float, Boolean>? {
            // The jump and mode fields are dropped here. Callers get only the hold-resolved
            // movement and sprint.
            val resolved = resolveServerInput(player) ?: return null
            return Triple(resolved.forwardImpulse, resolved.leftImpulse, resolved.isSprinting)
        }

        /**
         * PredictIK 专用的服务端输入读取。
         *
         * 1. 优先使用最新显式收到的 payload；
         * 2. 如果最新包是 0、0，但最近一小段时间内确实收到过非零输入，
         *    则沿用最后一个非零意图。
         */
        @JvmStatic
        internal fun resolveServerInput(player: Player): PredictIkResolvedServerInput? {
            // Null until a payload has been stored for this UUID, or after clearPlayerInput.
            val stored = serverPlayerInputs[player.uuid] ?: return null
            val nowNanos = System.nanoTime()
            return resolveServerInputWithRecentHold(stored, nowNanos)
        }

        /**
         * 服务端即时输入：只返回最新收到的 payload，不回退到旧输入。
         */
        internal fun resolveCurrentServerInput(player: Player): PredictIkResolvedServerInput? {
            val stored = serverPlayerInputs[player.uuid] ?: return null
            // No hold is applied: a zero packet reads as zero at once. The distinct source label
            // marks that path.
            return PredictIkResolvedServerInput(
                forwardImpulse = stored.forwardImpulse,
                leftImpulse = stored.leftImpulse,
                isSprinting = stored.isSprinting,
                source = "server.synced_input_current",
                jumpInputActive = stored.jumpInputActive,
                backwardWalkMode = stored.backwardWalkMode,
                jumpAnimationMode = stored.jumpAnimationMode
            )
        }

        /**
         * This is the only removal from the map. Without it, an entry stays for that UUID
         * indefinitely.
         */
        @JvmStatic
        fun clearPlayerInput(player: Player) {
            serverPlayerInputs.remove(player.uuid)
        }

        /**
         * 从输入计算目标速度
         */
        @JvmStatic
        fun calculateSpeedFromInput(forwardImpulse: Float, leftImpulse: Float, isSprinting: Boolean): Float {
            val inputMagnitude = kotlin.math.sqrt((forwardImpulse * forwardImpulse + leftImpulse * leftImpulse).toDouble()).toFloat()
            // Example: forward 1 and left 1 give magnitude 1.414, clamped to 1.
            val normalizedSpeed = inputMagnitude.coerceIn(0f, 1f)
            // Sprinting scales the clamped magnitude by 1.5, so full input gives 1.5 and half
            // input gives 0.75.
            return if (isSprinting) {
                (normalizedSpeed * 1.5f).coerceAtMost(1.5f)
            } else {
                normalizedSpeed
            }
        }

        /**
         * 客户端发送输入到服务端
         */
        @JvmStatic
        fun sendToServer(player: Player) {
            // On a server-side level the call does nothing.
            if (!player.level().isClientSide) return
            // Without an input snapshot nothing is sent, so the server keeps its previous entry.
            val snapshot = PlayerClientRuntimeAccess.readInput(player) ?: return
            val input = snapshot
            // The sprint flag comes from PlayerClientRuntimeAccess given the vanilla sprint state,
            // not from isSprinting directly.
            val sprintIntent = PlayerClientRuntimeAccess.sprintIntent(player.isSprinting)
            // Impulses go out unclamped; sanitizing happens in handleInServer.
            PlayerInputSyncPayload(
                forwardImpulse = input.forwardImpulse,
                leftImpulse = input.leftImpulse,
                isSprinting = sprintIntent,
                jumpInputActive = input.jumping,
                backwardWalkMode = LocomotionBackwardWalkMode.localMode(),
                jumpAnimationMode = JumpAnimationMode.localMode()
            ).also { payload ->
                PlayerInputWarmupDiagnostics.recordClientPayloadSend(
                    player = player,
                    source = snapshot.source,
                    saved = snapshot.saved,
                    rawForward = input.forwardImpulse,
                    forward = payload.forwardImpulse,
                    left = payload.leftImpulse,
                    jump = payload.jumpInputActive,
                    sprint = payload.isSprinting
                )
            }.also {
                // Diagnostics are recorded first, then the same payload instance is sent.
                PacketDistributor.sendToServer(it)
            }
        }

        private fun resolveServerInputWithRecentHold(
            stored: StoredServerInput,
            nowNanos: Long
        ): PredictIkResolvedServerInput {
            val baseInput = resolvePredictIkServerInputHoldPolicy(
                currentForwardImpulse = stored.forwardImpulse,
                currentLeftImpulse = stored.leftImpulse,
                currentSprinting = stored.isSprinting,
                lastNonZeroForwardImpulse = stored.lastNonZeroForwardImpulse,
                lastNonZeroLeftImpulse = stored.lastNonZeroLeftImpulse,
                lastNonZeroSprinting = stored.lastNonZeroSprinting,
                ageSinceNonZeroNanos = if (stored.lastNonZeroAtNanos == Long.MIN_VALUE) {
                    // The never-seen marker maps to Long.MAX_VALUE, which lies outside the hold
                    // range, so no hold occurs.
                    Long.MAX_VALUE
                } else {
                    // Both timestamps come from System.nanoTime, so this difference is elapsed
                    // time and not wall-clock time.
                    nowNanos - stored.lastNonZeroAtNanos
                },
                zeroHoldNanos = SERVER_INPUT_ZERO_HOLD_NANOS
            )
            // Only movement and sprint can be held. Jump and both modes always reflect the newest
            // stored packet.
            return baseInput.copy(
                jumpInputActive = stored.jumpInputActive,
                backwardWalkMode = stored.backwardWalkMode,
                jumpAnimationMode = stored.jumpAnimationMode
            )
        }

        private data class StoredServerInput(
            val forwardImpulse: Float,
            val leftImpulse: Float,
            val isSprinting: Boolean,
            val jumpInputActive: Boolean,
            val backwardWalkMode: Float,
            val jumpAnimationMode: Float,
            val receivedAtNanos: Long,
            val lastNonZeroForwardImpulse: Float,
            val lastNonZeroLeftImpulse: Float,
            val lastNonZeroSprinting: Boolean,
            val lastNonZeroAtNanos: Long
        )
    }
}

// Non-finite values collapse to zero; finite ones are clamped to [-1, 1].
fun sanitizePlayerInputAxis(value: Float): Float = if (abs(value) <= Float.MAX_VALUE) value.coerceIn(-1f, 1f) else 0f

/**
 * The function is pure and top-level, so the hold rule can be exercised with plain numbers.
 * Current intent wins; otherwise a recent non-zero intent is reused; otherwise the current zeros
 * are returned.
 */
fun resolvePredictIkServerInputHoldPolicy(
    currentForwardImpulse: Float,
    currentLeftImpulse: Float,
    currentSprinting: Boolean,
    lastNonZeroForwardImpulse: Float,
    lastNonZeroLeftImpulse: Float,
    lastNonZeroSprinting: Boolean,
    ageSinceNonZeroNanos: Long,
    zeroHoldNanos: Long
): PredictIkResolvedServerInput {
    // This has the same value as INPUT_NON_ZERO_EPSILON. The store and this resolver both ask "is
    // this non-zero", so changing one threshold alone makes them disagree.
    val inputNonZeroEpsilon = 0.0001f
    val currentMagnitudeSq = currentForwardImpulse * currentForwardImpulse + currentLeftImpulse * currentLeftImpulse
    val hasCurrentIntent = currentMagnitudeSq > inputNonZeroEpsilon * inputNonZeroEpsilon
    if (hasCurrentIntent) {
        return PredictIkResolvedServerInput(
            forwardImpulse = currentForwardImpulse,
            leftImpulse = currentLeftImpulse,
            isSprinting = currentSprinting,
            source = "server.synced_input"
        )
    }

    // The range is inclusive at both ends and excludes negative ages. Example: 100 ms gives
    // 100,000,000, which is within 150,000,000, so the input is held. 200 ms falls through.
    val hasRecentNonZero = ageSinceNonZeroNanos in 0L..zeroHoldNanos
    if (hasRecentNonZero) {
        return PredictIkResolvedServerInput(
            forwardImpulse = lastNonZeroForwardImpulse,
            leftImpulse = lastNonZeroLeftImpulse,
            isSprinting = lastNonZeroSprinting,
            source = "server.synced_input_recent_hold"
        )
    }

    // Past the window, zero input is reported under the same source label as live intent.
    return PredictIkResolvedServerInput(
        forwardImpulse = currentForwardImpulse,
        leftImpulse = currentLeftImpulse,
        isSprinting = currentSprinting,
        source = "server.synced_input"
    )
}
