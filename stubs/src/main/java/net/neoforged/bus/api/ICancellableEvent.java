// Stand-in for NeoForge's net.neoforged.bus.api.ICancellableEvent: an event a listener may cancel;
// later listeners (unless they ask for canceled events) and the poster see it.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
