// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one client option's value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) { this.value = initialValue; }

    public T get() { return value; }

    /**
     * No validation and no change callback, unlike Minecraft.
     */
    public void set(T value) { this.value = value; }
}
