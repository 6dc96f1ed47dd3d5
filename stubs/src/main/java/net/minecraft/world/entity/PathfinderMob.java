// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: a mob that walks to places by navigation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    public boolean isPathFinding() { return !getNavigation().isDone(); }
}
