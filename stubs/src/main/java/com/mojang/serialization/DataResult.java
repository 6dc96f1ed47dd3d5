// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult: a value, or an error message with an
// optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final boolean success;
    private final Supplier<String> message;

    private DataResult(R value, boolean success, Supplier<String> message) {
        this.value = value;
        this.success = success;
        this.message = message;
    }

    /** The failure of a DataResult: its message and the partial value it may hold. */
    public static final class Error<R> {
        private final DataResult<R> owner;

        private Error(DataResult<R> owner) { this.owner = owner; }

        public String message() { return owner.message.get(); }

        public Optional<R> partialResult() { return Optional.ofNullable(owner.value); }

        public Supplier<String> messageSupplier() { return owner.message; }
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, true, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, false, message); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, false, message); }

    public boolean isSuccess() { return success; }

    public boolean isError() { return !success; }

    public Optional<R> result() { return success ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() { return success ? Optional.empty() : Optional.of(new Error<>(this)); }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!success) onError.accept(message.get());
        return Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (success) return value;
        throw exception.apply(message.get());
    }

    public R getPartialOrThrow() {
        if (value != null) return value;
        throw new IllegalStateException(message.get());
    }

    public R orElse(R other) { return success ? value : other; }

    public R orElseGet(Supplier<? extends R> other) { return success ? value : other.get(); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (success) return success(f.apply(value));
        return new DataResult<>(value == null ? null : f.apply(value), false, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (success) return f.apply(value);
        if (value == null) return new DataResult<>(null, false, message);
        DataResult<T> next = f.apply(value);
        Supplier<String> m = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, false, m);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return success ? this : new DataResult<>(value, false, () -> f.apply(message.get()));
    }

    public DataResult<R> setPartial(R partial) { return success ? this : new DataResult<>(partial, false, message); }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (success) return this;
        onError.accept(message.get());
        return value == null ? this : success(value);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> c) { if (success) c.accept(value); return this; }

    public DataResult<R> ifError(Consumer<? super Error<R>> c) { if (!success) c.accept(new Error<>(this)); return this; }

    public <T> T mapOrElse(Function<? super R, ? extends T> onSuccess, Function<? super Error<R>, ? extends T> onError) {
        return success ? onSuccess.apply(value) : onError.apply(new Error<>(this));
    }

    @Override
    public String toString() { return success ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + message.get() + "]"; }
}
