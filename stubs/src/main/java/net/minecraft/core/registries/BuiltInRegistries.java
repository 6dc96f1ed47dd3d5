// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the game's registries,
// which the mods' entries are added to when the host posts RegisterEvent for each (in REGISTRY order).
// The game's own particle types and sounds (the constants of ParticleTypes and SoundEvents) are in
// from the start.
package net.minecraft.core.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    /** As the game's defaulted item registry: the empty stack's item (air, null here) has the key minecraft:air. */
    public static final Registry<Item> ITEM = add(Registries.ITEM, new MappedRegistry<>(Registries.ITEM) {
        @Override
        public synchronized ResourceLocation getKey(Item value) {
            return value == null ? ResourceLocation.withDefaultNamespace("air") : super.getKey(value);
        }
    });
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);

    static {
        // The game's own entity types (EntityType's constants) are in the registry from the start.
        for (Object value : constants(EntityType.class)) {
            if (value instanceof EntityType<?> type) ENTITY_TYPE.add(ResourceLocation.withDefaultNamespace(type.toShortString()), type);
        }
        for (Object value : constants(ParticleTypes.class)) {
            if (value instanceof ParticleType<?> type) PARTICLE_TYPE.add(ResourceLocation.withDefaultNamespace(type.toString()), type);
        }
        for (Object value : constants(SoundEvents.class)) {
            SoundEvent sound = value instanceof Holder<?> holder ? (SoundEvent) holder.value() : (SoundEvent) value;
            SOUND_EVENT.add(sound.getLocation(), sound);
        }
    }

    private BuiltInRegistries() {
    }

    private static List<Object> constants(Class<?> holder) {
        List<Object> values = new ArrayList<>();
        for (Field field : holder.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            try {
                values.add(field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        return add(key, new MappedRegistry<>(key));
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, Registry<T> registry) {
        REGISTRY.add(key.location(), registry);
        return registry;
    }
}
