// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Always makes a new tag, where the game's version reuses a shared ZERO for 0.0F.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }

    @Override
    public String getAsString() { return data + "f"; }
}
