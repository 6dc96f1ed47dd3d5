/*
 * Adds to every entity a named set of physics collision objects and a way to reach the physics of
 * its level. The bodies map is owned by the entity and handed out by reference, while the physics
 * level is not stored but looked up on each call.
 */
package cn.tallenia.spark_core.mixin.physics;

import cn.tallenia.spark_core.physics.PhysicsHost;
import cn.tallenia.spark_core.physics.level.LevelPhysicsKt;
import cn.tallenia.spark_core.physics.level.PhysicsLevel;

import com.jme3.bullet.collision.PhysicsCollisionObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Every entity is a physics host: its bodies live in the physics of the level it is in.
 */
@Mixin(Entity.class)
public abstract class EntityPhysicsHostMixin implements PhysicsHost {

    /**
     * Keyed by body name; a ConcurrentHashMap lets several threads read and change it without
     * outside locking, and it rejects null keys and values.
     */
    @Unique
    private final Map<String, PhysicsCollisionObject> spark_core$physicsBodies = new ConcurrentHashMap<>();

    @Override
    public @NotNull PhysicsLevel getPhysicsLevel() {
        // Resolved from the entity's current level on each call, so after the entity changes level
        // the result follows it.
        return LevelPhysicsKt.getPhysicsLevel(((Entity) (Object) this).level());
    }

    @Override
    public @NotNull Map<String, PhysicsCollisionObject> getAllPhysicsBodies() {
        // The live map is returned, so callers add and remove bodies directly on it.
        return spark_core$physicsBodies;
    }
}
