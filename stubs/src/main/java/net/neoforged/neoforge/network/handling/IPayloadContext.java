// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler knows of
// the payload's arrival: the player, the direction, and a way to run work on the game thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server, the sender; on the client, the local player. */
    Player player();

    PacketFlow flow();

    /** Answers over the same connection, in the other direction. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
