// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Always makes a new tag, where the game's version reuses a shared ZERO for 0.0.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }

    @Override
    public String getAsString() { return data + "d"; }
}
