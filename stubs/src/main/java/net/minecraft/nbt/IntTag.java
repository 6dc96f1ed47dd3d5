// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * Always makes a new tag, where the game's version hands out cached tags for small values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(data); }

    @Override
    public String getAsString() { return data + ""; }
}
