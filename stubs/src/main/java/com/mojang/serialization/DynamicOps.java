// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: how to build and read the values of one
// data format (JSON, NBT, ...), which is what lets one Codec write and read every format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createString(String s);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    default T createByte(byte v) { return createNumeric(v); }

    default T createShort(short v) { return createNumeric(v); }

    default T createInt(int v) { return createNumeric(v); }

    default T createLong(long v) { return createNumeric(v); }

    default T createFloat(float v) { return createNumeric(v); }

    default T createDouble(double v) { return createNumeric(v); }

    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default Number getNumberValue(T input, Number defaultValue) { return getNumberValue(input).result().orElse(defaultValue); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    /**
     * The real DynamicOps.getMap returns a MapLike view of the entries, not a java.util.Map; this
     * stub collects them into an insertion-ordered LinkedHashMap in which a repeated key keeps its
     * last value.
     */
    default DataResult<Map<T, T>> getMap(T input) {
        return getMapValues(input).map(s -> s.collect(Collectors.toMap(Pair::getFirst, Pair::getSecond, (a, b) -> b, LinkedHashMap::new)));
    }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(s -> s.filter(p -> Objects.equals(getStringValue(p.getFirst()).result().orElse(null), key))
                .findFirst().map(p -> DataResult.success(p.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input)));
    }

    /**
     * In the real DynamicOps, mergeToList and the single-entry mergeToMap are abstract and each
     * format supplies its own. Here they are defaults built on getStream or getMapValues plus
     * createList or createMap, so an input that is neither empty() nor of the right shape fails
     * with the getter's error.
     */
    default DataResult<T> mergeToList(T list, T value) {
        if (Objects.equals(list, empty())) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).map(s -> createList(Stream.concat(s, Stream.of(value))));
    }

    default DataResult<T> mergeToMap(T map, T key, T value) {
        if (Objects.equals(map, empty())) return DataResult.success(createMap(Stream.of(Pair.of(key, value))));
        return getMapValues(map).map(s -> createMap(Stream.concat(s, Stream.of(Pair.of(key, value)))));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) {
            result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        }
        return result;
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }
}
