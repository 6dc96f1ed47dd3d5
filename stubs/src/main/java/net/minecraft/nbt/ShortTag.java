// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Always makes a new tag, whereas Minecraft reuses cached instances for small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(data); }

    @Override
    public String getAsString() { return data + "s"; }
}
