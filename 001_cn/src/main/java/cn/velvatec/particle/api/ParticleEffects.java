/*
 * Routes every particle request to one of two effect players, chosen by the level's side:
 * client-side levels get a client player created on first use, and all other levels share one
 * server player built when the class loads. Each burst overload fills in missing arguments and
 * forwards to a matching playEffect overload, so the side check in player runs on every call.
 * Overloads without an instance id pass a fresh random UUID. The entity-bound shorthands supply
 * the origin, an identity rotation and unit scale, with followRotation true. Stop, stopEmitting
 * and updateTransform take an instance id and route through the same side check.
 */
package cn.velvatec.particle.api;

import cn.velvatec.particle.client.ClientParticleEffectPlayer;
import cn.velvatec.particle.common.IParticleEffectPlayer;
import cn.velvatec.particle.network.ServerParticleEffectPlayer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class ParticleEffects {
    
    /**
     * Built eagerly when the class loads, so every server-side call in the JVM goes to this single
     * instance.
     */
    private final static IParticleEffectPlayer SERVER_INSTANCE = new ServerParticleEffectPlayer();
    /**
     * Null until the first client-side call; after that, every client-side call reuses it.
     */
    private static IParticleEffectPlayer clientInstance;

    /**
     * The player is chosen by Level.isClientSide alone, so a null level throws here before any
     * player is reached.
     */
    private static IParticleEffectPlayer player(Level level) {
        if (level.isClientSide()) {
            if (clientInstance == null) {
                // Created lazily so the client player is only constructed on the client side
                Supplier<IParticleEffectPlayer> factory = ClientParticleEffectPlayer::new;
                clientInstance = factory.get();
            }
            return clientInstance;
        }
        return SERVER_INSTANCE;
    }

    /**
     * Passes only the position; rotation, scale and instance id are left to the player's own
     * shorter overload.
     */
    public static UUID burst(Level level, ResourceLocation effect, Vec3 position) {
        return player(level).playEffect(level, effect, position);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation) {
        return player(level).playEffect(level, effect, position, rotation);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale) {
        return player(level).playEffect(level, effect, position, rotation, scale);
    }

    /**
     * From here on, every overload that takes no instance id draws a new random UUID on each call.
     * Two calls therefore share an id only when the caller supplies it.
     */
    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, boolean isEasingEffect) {
        return player(level).playEffect(level, effect, position, rotation, scale, UUID.randomUUID(), isEasingEffect);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, boolean isEasingEffect, int targetCount, boolean needClientResponse) {
        return player(level).playEffect(level, effect, position, rotation, scale, UUID.randomUUID(), isEasingEffect, targetCount, needClientResponse);
    }

    /**
     * Supplying effectInstanceId lets the caller know the id up front, ready to pass later to
     * stop, stopEmitting or updateTransform.
     */
    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId) {
        return player(level).playEffect(level, effect, position, rotation, scale, effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean isEasingEffect) {
        return player(level).playEffect(level, effect, position, rotation, scale, effectInstanceId, isEasingEffect);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean isEasingEffect, int targetCount, boolean needClientResponse) {
        return player(level).playEffect(level, effect, position, rotation, scale, effectInstanceId, isEasingEffect, targetCount, needClientResponse);
    }

    /**
     * Traced: this forwards to the followRotation overload with position Vec3.ZERO, an identity
     * Quaternionf, scale (1, 1, 1) and followRotation true, and that overload then adds a random
     * instance id.
     */
    public static UUID burst(Level level, ResourceLocation effect, String bindLocator, UUID bindToEntity) {
        return burst(level, effect, Vec3.ZERO, new Quaternionf(), new Vec3(1, 1, 1), bindLocator, bindToEntity, true);
    }

    /**
     * Same defaults as the overload above, but it keeps the caller's id and goes straight to the
     * overload that takes effectInstanceId.
     */
    public static UUID burst(Level level, ResourceLocation effect, String bindLocator, UUID bindToEntity, UUID effectInstanceId) {
        return burst(level, effect, Vec3.ZERO, new Quaternionf(), new Vec3(1, 1, 1), bindLocator, bindToEntity, true, effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, boolean followRotation) {
        return burst(level, effect, position, rotation, scale, bindLocator, bindToEntity, followRotation, UUID.randomUUID());
    }

    /**
     * Here and in the next overload, -1 fills the bindToEntityId slot, which the overloads further
     * down take from the caller.
     */
    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, boolean followRotation, boolean isEasingEffect) {
        final UUID effectInstanceId = UUID.randomUUID();
        return player(level).playEffect(level, effect, position, rotation, scale, bindLocator, bindToEntity, -1, followRotation, effectInstanceId, isEasingEffect);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, boolean followRotation, boolean isEasingEffect, int targetCount, boolean needClientResponse) {
        return player(level).playEffect(level, effect, position, rotation, scale, bindLocator, bindToEntity, -1, followRotation, UUID.randomUUID(), isEasingEffect, targetCount, needClientResponse);
    }

    /**
     * Passes no bindToEntityId at all, so that value is left to the player's matching overload.
     */
    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, boolean followRotation, UUID effectInstanceId) {
        return player(level).playEffect(level, effect, position, rotation, scale, bindLocator, bindToEntity, followRotation, effectInstanceId);
    }

    /**
     * Forwards both the entity UUID and the numeric bindToEntityId exactly as given.
     */
    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, int bindToEntityId, boolean followRotation, UUID effectInstanceId) {
        return player(level).playEffect(level, effect, position, rotation, scale, bindLocator, bindToEntity, bindToEntityId, followRotation, effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, int bindToEntityId, boolean followRotation, UUID effectInstanceId, boolean isEasingEffect) {
        return player(level).playEffect(level, effect, position, rotation, scale, bindLocator, bindToEntity, bindToEntityId, followRotation, effectInstanceId, isEasingEffect);
    }

    public static UUID burst(Level level, ResourceLocation effect, Vec3 position, Quaternionf rotation, Vec3 scale, String bindLocator, UUID bindToEntity, int bindToEntityId, boolean followRotation, UUID effectInstanceId, boolean isEasingEffect, int targetCount, boolean needClientResponse) {
        return player(level).playEffect(level, effect, position, rotation, scale, bindLocator, bindToEntity, bindToEntityId, followRotation, effectInstanceId, isEasingEffect, targetCount, needClientResponse);
    }

    /**
     * The side check also applies here, so a stop sent with a level from the other side reaches a
     * different player instance from the one that started the effect.
     */
    public static void stop(Level level, UUID effectIdList) {
        player(level).stopEffect(level, effectIdList);
    }

    /**
     * 停止指定粒子效果的生成，但效果动画 / 已有粒子将自然消亡。
     */
    public static void stopEmitting(Level level, UUID effectIdList) {
        player(level).stopEmitting(level, effectIdList);
    }

    /**
     * All three transform parts are sent together, so a caller changing only one of them must
     * resupply the other two.
     */
    public static void updateTransform(Level level, UUID effectInstanceId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        player(level).updateTransform(level, effectInstanceId, position, rotation, scale);
    }
}
