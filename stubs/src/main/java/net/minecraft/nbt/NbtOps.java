// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags, so codecs read and write NBT.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }

    @Override
    public Tag createByte(byte v) { return ByteTag.valueOf(v); }

    @Override
    public Tag createShort(short v) { return ShortTag.valueOf(v); }

    @Override
    public Tag createInt(int v) { return IntTag.valueOf(v); }

    @Override
    public Tag createLong(long v) { return LongTag.valueOf(v); }

    @Override
    public Tag createFloat(float v) { return FloatTag.valueOf(v); }

    @Override
    public Tag createDouble(double v) { return DoubleTag.valueOf(v); }

    @Override
    public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override
    public Tag createString(String s) { return StringTag.valueOf(s); }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(p -> tag.put(p.getFirst().getAsString(), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    /**
     * Only a ListTag streams here; Minecraft's NbtOps also streams byte, int and long array tags
     * as their elements.
     */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list");
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            // Array tags land here too; since getStream rejects them, DynamicOps.convertList turns
            // them into empty lists, where Minecraft converts them through createByteList,
            // createIntList and createLongList.
            default -> convertList(outOps, input);
        };
    }

    @Override
    public String toString() { return "NBT"; }
}
