// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Dynamic: a value of some format together with the
// DynamicOps that read it.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    public DataResult<String> asString() { return ops.getStringValue(value); }

    public String asString(String defaultValue) { return asString().result().orElse(defaultValue); }

    public DataResult<Number> asNumber() { return ops.getNumberValue(value); }

    public Number asNumber(Number defaultValue) { return asNumber().result().orElse(defaultValue); }

    public DataResult<Boolean> asBoolean() { return ops.getBooleanValue(value); }

    public boolean asBoolean(boolean defaultValue) { return asBoolean().result().orElse(defaultValue); }

    public int asInt(int defaultValue) { return asNumber(defaultValue).intValue(); }

    public long asLong(long defaultValue) { return asNumber(defaultValue).longValue(); }

    public float asFloat(float defaultValue) { return asNumber(defaultValue).floatValue(); }

    public double asDouble(double defaultValue) { return asNumber(defaultValue).doubleValue(); }

    public Stream<Dynamic<T>> asStream() {
        return ops.getStream(value).result().orElse(Stream.empty()).map(this::createChild);
    }

    public <U> List<U> asList(Function<Dynamic<T>, U> deserializer) {
        return asStream().map(deserializer).collect(Collectors.toList());
    }

    public DataResult<Map<Dynamic<T>, Dynamic<T>>> getMapValues() {
        return ops.getMapValues(value).map(s -> s.collect(Collectors.toMap(
                p -> createChild(p.getFirst()), p -> createChild(p.getSecond()), (a, b) -> b, LinkedHashMap::new)));
    }

    public DataResult<Dynamic<T>> getElement(String key) { return ops.get(value, key).map(this::createChild); }

    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public Dynamic<T> createString(String s) { return createChild(ops.createString(s)); }

    public Dynamic<T> emptyMap() { return createChild(ops.emptyMap()); }

    public Dynamic<T> createMap(Map<Dynamic<?>, Dynamic<?>> map) {
        return createChild(ops.createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey().cast(ops), e.getValue().cast(ops)))));
    }

    @SuppressWarnings("unchecked")
    public <V> V cast(DynamicOps<V> outOps) {
        return Objects.equals(ops, outOps) ? (V) value : ops.convertTo(outOps, value);
    }

    public <A> DataResult<A> read(Codec<A> codec) { return codec.parse(ops, value); }

    private Dynamic<T> createChild(T child) { return new Dynamic<>(ops, child); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && Objects.equals(ops, d.ops) && Objects.equals(value, d.value);
    }

    @Override
    public int hashCode() { return Objects.hash(ops, value); }

    @Override
    public String toString() { return String.format("%s[%s]", ops, value); }
}
