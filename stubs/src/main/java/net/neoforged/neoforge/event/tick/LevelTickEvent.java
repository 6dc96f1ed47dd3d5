// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.LevelTickEvent: posted on the game bus
// before and after a level ticks.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;
    private final boolean haveTime;

    protected LevelTickEvent(boolean haveTime, Level level) {
        this.haveTime = haveTime;
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Fixed when the event is made here; NeoForge's hasTime asks a BooleanSupplier each call.
     */
    public boolean hasTime() {
        return haveTime;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(boolean haveTime, Level level) {
            super(haveTime, level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(boolean haveTime, Level level) {
            super(haveTime, level);
        }
    }
}
