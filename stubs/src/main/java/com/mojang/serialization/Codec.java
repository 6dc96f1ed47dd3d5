// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: turns a value into a format's data (through a
// DynamicOps, e.g. JsonOps) and back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }

    default Codec<List<A>> listOf() { return list(this); }

    default Codec<List<A>> sizeLimitedListOf(int maxSize) {
        return listOf().validate(l -> l.size() <= maxSize
                ? DataResult.success(l) : DataResult.error(() -> "List is too long: " + l.size() + ", expected <= " + maxSize));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this, false); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) { return MapCodec.optionalField(name, this, true); }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return lenientOptionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<A> orElse(A value) { return orElseGet(() -> value); }

    default Codec<A> orElseGet(Supplier<A> value) {
        Codec<A> self = this;
        return new Codec<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(Pair.of(value.get(), input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }
        };
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /** A codec of E that writes its type (through this codec) under typeKey beside the fields of that type's MapCodec. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return self.parse(ops, typeValue).flatMap(t -> codec.apply(t).decode(ops, input).map(e -> (E) e));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> out) {
                A t = type.apply(input);
                return self.encodeStart(ops, t).flatMap(typeValue -> {
                    out.put(typeKey, typeValue);
                    return ((MapCodec<E>) codec.apply(t)).encode(input, ops, out);
                });
            }
        }.codec();
    }

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<A>() {
            private Codec<A> delegate;

            private Codec<A> get() {
                if (delegate == null) delegate = supplier.get();
                return delegate;
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
        };
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<List<E>>() {
            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<E> r = element.parse(ops, item);
                        // A bad element ends decoding with an error that holds no partial result,
                        // dropping the elements already read. DataFixerUpper's list codec differs:
                        // it keeps reading and returns the good elements as a partial result.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.getOrThrow());
                }
                // The prefix is ignored and a fresh list is returned, unlike DataFixerUpper, whose
                // list codec merges the encoded elements into the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<Map<K, V>>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = elementCodec.parse(ops, p.getSecond());
                        // A bad key or value ends decoding with no partial map. DataFixerUpper's
                        // map codecs differ: they skip the bad entry and return the remaining
                        // entries as a partial result.
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                List<Pair<T, T>> out = new ArrayList<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = elementCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    if (v.isError()) return DataResult.error(() -> v.error().get().message());
                    out.add(Pair.of(k.getOrThrow(), v.getOrThrow()));
                }
                // The prefix is ignored and a fresh map is returned, unlike DataFixerUpper, which
                // merges the encoded entries into the prefix.
                return DataResult.success(ops.createMap(out.stream()));
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<Either<F, S>>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> l = first.decode(ops, input);
                if (l.isSuccess()) return l.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                DataResult<Pair<S, T>> r = second.decode(ops, input);
                if (r.isSuccess()) return r.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                // Any partial value from either failed attempt is dropped here. DataFixerUpper
                // differs: it returns the first failed attempt that still holds a partial value,
                // and falls back to this combined message only when neither has one.
                return DataResult.error(() -> "Failed to parse either. First: " + l.error().get().message() + "; Second: " + r.error().get().message());
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }
        };
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0
                ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    static Codec<Integer> intRange(int min, int max) { return INT.validate(checkRange(min, max)); }

    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(checkRange(min, max)); }

    static Codec<Double> doubleRange(double min, double max) { return DOUBLE.validate(checkRange(min, max)); }

    /** A codec of a single plain value read by reader and written by writer. */
    static <A> Codec<A> primitive(String name, PrimitiveReader<A> reader, PrimitiveWriter<A> writer) {
        return new Codec<A>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            // The prefix is ignored, unlike DataFixerUpper's primitive codecs, which merge the
            // value into the prefix and report an error when the prefix is not empty.
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(writer.write(ops, input)); }

            @Override
            public String toString() { return name; }
        };
    }

    interface PrimitiveReader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface PrimitiveWriter<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    Codec<Boolean> BOOL = primitive("Bool", new PrimitiveReader<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    });

    Codec<Byte> BYTE = primitive("Byte", new PrimitiveReader<>() {
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
    });

    Codec<Short> SHORT = primitive("Short", new PrimitiveReader<>() {
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
    });

    Codec<Integer> INT = primitive("Int", new PrimitiveReader<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    });

    Codec<Long> LONG = primitive("Long", new PrimitiveReader<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    });

    Codec<Float> FLOAT = primitive("Float", new PrimitiveReader<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    });

    Codec<Double> DOUBLE = primitive("Double", new PrimitiveReader<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    });

    Codec<String> STRING = primitive("String", new PrimitiveReader<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    });

    /** Keeps the data as it is, wrapped in a Dynamic. */
    Codec<Dynamic<?>> PASSTHROUGH = primitive("Passthrough", new PrimitiveReader<>() {
        public <T> DataResult<Dynamic<?>> read(DynamicOps<T> ops, T input) { return DataResult.success(new Dynamic<>(ops, input)); }
    }, new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Dynamic<?> value) { return value.cast(ops); }
    });

}
