package cn.tallenia.spark_core.animation.parallel_graph.player

import net.minecraft.world.entity.player.Player

/**
 * Reaches the client-only input resolver without loading client classes on a server: the local
 * player is recognised by its class name, and only then is [PlayerLocalInputResolver] touched.
 */
object PlayerClientRuntimeAccess {
    private const val LOCAL_PLAYER_CLASS = "net.minecraft.client.player.LocalPlayer"

    /** The local player's current movement input, or null for any other player. */
    fun readInput(player: Player): ClientPlayerInputSnapshot? {
        if (!player.level().isClientSide || !isLocalPlayerClass(player.javaClass)) return null
        val resolved = PlayerLocalInputResolver.fromLocalPlayer(player as net.minecraft.client.player.LocalPlayer)
        val input = resolved.input
        return ClientPlayerInputSnapshot(
            forwardImpulse = input.forwardImpulse,
            leftImpulse = input.leftImpulse,
            up = input.up,
            down = input.down,
            left = input.left,
            right = input.right,
            jumping = input.jumping,
            shiftKeyDown = input.shiftKeyDown,
            source = resolved.source,
            saved = resolved.saved,
        )
    }

    /** Sprinting counts when the player sprints or, on a client, the sprint key is held. */
    fun sprintIntent(playerSprinting: Boolean): Boolean =
        playerSprinting || (clientPresent && PlayerLocalInputResolver.sprintKeyDown())

    private val clientPresent: Boolean by lazy {
        runCatching { Class.forName("net.minecraft.client.Minecraft") }.isSuccess
    }

    private fun isLocalPlayerClass(type: Class<*>): Boolean {
        var current: Class<*>? = type
        while (current != null) {
            if (current.name == LOCAL_PLAYER_CLASS) return true
            current = current.superclass
        }
        return false
    }
}
