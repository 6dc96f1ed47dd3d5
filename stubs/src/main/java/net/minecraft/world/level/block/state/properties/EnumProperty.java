// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: a property with enum values.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    /**
     * Unlike Minecraft's, it keeps no list of possible values.
     */
    protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }
}
