package cn.tallenia.spark_core.animation.parallel_graph.player

import net.minecraft.world.entity.player.Player

/**
 * Reaches the client-only [PlayerLocalInputResolver] without linking it, so the server side never
 * loads client classes: the resolver is looked up by name, and only for the local player.
 */
object PlayerClientRuntimeAccess {
    private const val LOCAL_PLAYER_CLASS = "net.minecraft.client.player.LocalPlayer"
    private const val RESOLVER_CLASS = "cn.tallenia.spark_core.animation.parallel_graph.player.PlayerLocalInputResolver"

    /**
     * Looked up once. If the class is absent, as on a dedicated server, the result stays null and
     * every call below returns null or false.
     */
    private val resolver: Any? by lazy {
        runCatching { Class.forName(RESOLVER_CLASS).getField("INSTANCE").get(null) }.getOrNull()
    }

    /** The local player's current movement input, or null for any other player. */
    fun readInput(player: Player): ClientPlayerInputSnapshot? {
        // Server-side players never reach the reflective lookup.
        if (!player.level().isClientSide) return null
        // Matching by name up the superclass chain accepts LocalPlayer subclasses without this
        // class ever linking LocalPlayer.
        val localPlayerClass = localPlayerClassOf(player.javaClass) ?: return null
        val target = resolver ?: return null
        // The method is found by the LocalPlayer class just located. A result of any other type
        // gives null.
        val resolved = target.javaClass.getMethod("fromLocalPlayer", localPlayerClass).invoke(target, player)
            as? ResolvedLocalPlayerInput ?: return null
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
    fun sprintIntent(playerSprinting: Boolean): Boolean {
        if (playerSprinting) return true
        val target = resolver ?: return false
        // Any reflective failure counts as the key not being held.
        return runCatching { target.javaClass.getMethod("sprintKeyDown").invoke(target) as Boolean }.getOrDefault(false)
    }

    /**
     * Null when no class in the chain has the LocalPlayer name.
     */
    private fun localPlayerClassOf(type: Class<*>): Class<*>? {
        var current: Class<*>? = type
        while (current != null) {
            if (current.name == LOCAL_PLAYER_CLASS) return current
            current = current.superclass
        }
        return null
    }
}
