// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    public static final ByteTag ZERO = valueOf((byte) 0);
    public static final ByteTag ONE = valueOf((byte) 1);

    public static ByteTag valueOf(boolean v) { return v ? ONE : ZERO; }

    private ByteTag(byte data) { this.data = data; }

    /**
     * Always makes a new tag, where the game's version hands out a cached tag for every byte
     * value.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(data); }

    @Override
    public String getAsString() { return data + "b"; }
}
