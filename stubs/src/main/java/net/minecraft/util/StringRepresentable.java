// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: a value (usually an enum constant) with a
// serialized name, and the codec that writes an enum by those names.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Maps an enum's serialized names, passed through keyMapper, to its constants for lookup and
 * coding; the codec here always reads and writes names, while Minecraft's also uses ordinals under
 * compressed ops.
 */
public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return fromEnumWithMapping(values, Function.identity());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> keyMapper) {
        Map<String, E> byName = new HashMap<>();
        for (E e : values.get()) byName.put(keyMapper.apply(e.getSerializedName()), e);
        return new EnumCodec<>(byName, keyMapper);
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName;
        private final Function<String, String> keyMapper;

        EnumCodec(Map<String, E> byName, Function<String, String> keyMapper) {
            this.byName = byName;
            this.keyMapper = keyMapper;
        }

        public E byName(String name) { return name == null ? null : byName.get(keyMapper.apply(name)); }

        public E byName(String name, E defaultValue) {
            E e = byName(name);
            return e != null ? e : defaultValue;
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(name -> {
                E e = byName(name);
                return e != null ? DataResult.success(Pair.of(e, ops.empty())) : DataResult.error(() -> "Unknown element name: " + name);
            });
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.getSerializedName()));
        }
    }
}
