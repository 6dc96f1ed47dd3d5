// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: how one kind of data
// attachment is made for a holder and (when it has a serializer) saved.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> factory;
    private final IAttachmentSerializer<?, T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.factory = builder.factory;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> factory) {
        return new Builder<>(factory);
    }

    public static <T> Builder<T> builder(Supplier<T> factory) {
        return new Builder<>(holder -> factory.get());
    }

    T create(IAttachmentHolder holder) {
        return factory.apply(holder);
    }

    public IAttachmentSerializer<?, T> serializer() {
        return serializer;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public static final class Builder<T> {
        private final Function<IAttachmentHolder, T> factory;
        private IAttachmentSerializer<?, T> serializer;
        private boolean copyOnDeath;

        private Builder(Function<IAttachmentHolder, T> factory) {
            this.factory = factory;
        }

        public Builder<T> serialize(IAttachmentSerializer<?, T> serializer) {
            this.serializer = serializer;
            return this;
        }

        /**
         * Sets the flag even when serialize was not called first; NeoForge throws
         * IllegalStateException here when no serializer has been given.
         */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
