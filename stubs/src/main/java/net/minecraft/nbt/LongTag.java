// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Always makes a new tag, whereas Minecraft hands out cached instances for small values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(data); }

    @Override
    public String getAsString() { return data + "L"; }
}
