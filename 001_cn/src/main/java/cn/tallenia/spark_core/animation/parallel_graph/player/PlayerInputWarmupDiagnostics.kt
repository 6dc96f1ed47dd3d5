/*
 * Receives per-stage snapshots of player movement input: client movement events, client ticks,
 * client parameter reads, client payload sends, server payload receives and server parameter
 * reads, plus a per-player clear. Every recording function, and clear, is an expression body that
 * evaluates to Unit, keeps no state and returns at once. Callers such as
 * PlayerParallelGraphParameters can therefore invoke them every tick with no side effects.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import net.minecraft.world.entity.player.Player

object PlayerInputWarmupDiagnostics {
    /**
     * Bundles the key-mapping and window flags a caller can attach to a movement-input record;
     * recordMovementInputUpdate takes it as an optional argument that defaults to null.
     */
    data class ClientKeyState(
        val keyUp: Boolean,
        val keyDown: Boolean,
        val keyLeft: Boolean,
        val keyRight: Boolean,
        val keyJump: Boolean,
        val keyShift: Boolean,
        val mouseGrabbed: Boolean,
        val windowActive: Boolean
    )

    fun recordMovementInputUpdate(
        player: Player,
        rawForward: Float,
        resolvedForward: Float,
        left: Float,
        jump: Boolean,
        sprint: Boolean,
        source: String = "MovementInputUpdateEvent",
        keyState: ClientKeyState? = null
    ) = Unit

    fun recordClientTickState(player: Player) = Unit

    fun recordClientParameterRead(
        player: Player,
        source: String,
        saved: Boolean,
        rawForward: Float,
        forward: Float,
        left: Float,
        jump: Boolean,
        sprint: Boolean,
        speed: Float,
        inputMag: Float
    ) = Unit

    fun recordClientPayloadSend(
        player: Player,
        source: String,
        saved: Boolean,
        rawForward: Float,
        forward: Float,
        left: Float,
        jump: Boolean,
        sprint: Boolean
    ) = Unit

    fun recordServerPayloadReceive(
        player: Player,
        forward: Float,
        left: Float,
        jump: Boolean,
        sprint: Boolean,
        hadPrevious: Boolean
    ) = Unit

    fun recordServerParameterRead(
        player: Player,
        source: String,
        forward: Float,
        left: Float,
        jump: Boolean,
        sprint: Boolean,
        speed: Float,
        inputMag: Float
    ) = Unit

    fun clear(player: Player) = Unit
}
