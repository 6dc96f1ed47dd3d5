package cn.velvatec.npc.player

import cn.velvatec.npc.network.state_tree.S2CSetPlayerBlockOutlineSuppressedPayload
import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerJumpSuppressedPayload
import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerLeftClickSuppressedPayload
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One on/off switch per player, kept apart for the server and the client side; a change made on
 * the server is mirrored to that player's client with the payload syncPayload builds.
 */
class PlayerSuppressionSwitch(private val syncPayload: (Boolean) -> CustomPacketPayload) {
    /**
     * Both sides run in one process in single player and share this object. Keeping clientSide in
     * the key stops the server's switch from turning on the client's switch.
     */
    private data class Key(val player: UUID, val clientSide: Boolean)

    /**
     * The set is concurrent because the server and client threads of one process can use the same
     * switch.
     */
    private val suppressed = ConcurrentHashMap.newKeySet<Key>()

    /** False (and no change) when there is no player. */
    fun set(player: Player?, value: Boolean): Boolean {
        /**
         * With a null player nothing changes and nothing is sent.
         */
        player ?: return false
        val key = Key(player.uuid, player.level().isClientSide)
        if (value) suppressed += key else suppressed -= key
        /**
         * The payload is sent on every call, even when the value did not change. A call on the
         * client side sends nothing.
         */
        if (player is ServerPlayer) PacketDistributor.sendToPlayer(player, syncPayload(value))
        return true
    }

    fun isSet(player: Player?): Boolean =
        player != null && Key(player.uuid, player.level().isClientSide) in suppressed
}

/** Whether the player's vanilla jump is switched off (a state tree drives jumping instead). */
object PlayerVanillaJumpControl {
    private val switch = PlayerSuppressionSwitch(::S2CSetVanillaPlayerJumpSuppressedPayload)

    @JvmStatic
    fun setSuppressed(player: Player?, suppressed: Boolean): Boolean = switch.set(player, suppressed)

    @JvmStatic
    fun isSuppressed(player: Player?): Boolean = switch.isSet(player)
}

/** Whether the player's vanilla left click (attack, block breaking) is switched off. */
object PlayerVanillaLeftClickControl {
    private val switch = PlayerSuppressionSwitch(::S2CSetVanillaPlayerLeftClickSuppressedPayload)

    @JvmStatic
    fun setSuppressed(player: Player?, suppressed: Boolean): Boolean = switch.set(player, suppressed)

    @JvmStatic
    fun isSuppressed(player: Player?): Boolean = switch.isSet(player)
}

/** Whether the outline around the block the player looks at is hidden. */
object PlayerBlockOutlineControl {
    private val switch = PlayerSuppressionSwitch(::S2CSetPlayerBlockOutlineSuppressedPayload)

    @JvmStatic
    fun setSuppressed(player: Player?, suppressed: Boolean): Boolean = switch.set(player, suppressed)

    @JvmStatic
    fun isSuppressed(player: Player?): Boolean = switch.isSet(player)
}
