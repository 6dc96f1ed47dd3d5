// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a sound, known by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    private SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range); }

    public ResourceLocation getLocation() { return location; }

    /**
     * Above volume 1 a fixed-range event gives 16 × volume here, as a variable one does. The game
     * always returns the fixed range when one is set.
     */
    public float getRange(float volume) { return volume > 1.0F ? 16.0F * volume : range; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
