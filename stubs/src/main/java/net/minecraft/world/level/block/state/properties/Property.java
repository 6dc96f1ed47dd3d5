// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named property of block
// states (e.g. a slab's type).
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    @Override
    public String toString() { return name; }
}
