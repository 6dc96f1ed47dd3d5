// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow: the direction a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public PacketFlow getOpposite() { return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND; }

    public boolean isClientbound() { return this == CLIENTBOUND; }

    public boolean isServerbound() { return this == SERVERBOUND; }
}
