/*
 * Sends particle effect commands from the server to clients as network payloads. The playEffect
 * overloads fill in defaults and lead into two full forms: one for an effect placed at a world
 * position and one bound to an entity locator. Both full forms send a play payload to players
 * within a fixed radius and return the instance UUID, which callers use later to address the
 * effect. Stop, stop-emitting and transform updates carry only that UUID and go to every player in
 * the level's dimension. Every sending method requires a ServerLevel and throws otherwise.
 */
package cn.velvatec.particle.network;

import cn.velvatec.particle.common.IParticleEffectPlayer;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Server-side particle player
 */
public class ServerParticleEffectPlayer implements IParticleEffectPlayer {

    /**
     * Radius in blocks around the send position within which players receive play payloads; stop
     * and transform messages do not use it and reach the whole dimension.
     */
    private static final double DEFAULT_SEND_RADIUS = 64.0;

    /**
     * 在世界的给定位置播放特效
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position) {
        // Defaults are identity rotation (a new Quaternionf is the identity) and unit scale on all
        // three axes.
        return playEffect(level, effectId, position, new Quaternionf(), new Vec3(1.0, 1.0, 1.0));
    }

    /**
     * 在世界的给定位置播放特效
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation) {
        return playEffect(level, effectId, position, rotation, new Vec3(1.0, 1.0, 1.0));
    }

    /**
     * 在世界的给定位置播放特效
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        // A fresh random UUID is generated here and returned, so it is the handle the caller must
        // keep for stopEffect, stopEmitting or updateTransform.
        return playEffect(level, effectId, position, rotation, scale, UUID.randomUUID());
    }

    /**
     * 在世界的给定位置播放特效
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId) {
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, true);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean allowLooping) {
        // Defaults are an effect count of 0 and no spawn-status reporting; the other values are
        // passed through unchanged.
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, allowLooping, 0, false);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        // Packets can only be sent from the server, so a client level is rejected with
        // IllegalStateException before anything is sent.
        if (!(level instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("method was called on a client-side level");
        }
        // The null excluded-player argument means no nearby player is skipped. In the payload,
        // locator, entity UUID and follow flag are null, null and false, and the runtime id is -1,
        // so the effect is not bound to an entity.
        PacketDistributor.sendToPlayersNear(
                serverLevel,
                null,
                position.x,
                position.y,
                position.z,
                DEFAULT_SEND_RADIUS,
                new ParticleEffectPlayPayload(effectInstanceId, effectId, position, rotation, scale, null, null, -1, false, allowLooping, effectCount, reportSpawnStatus)
        );
        // The caller-supplied UUID is returned unchanged, not a newly generated one.
        return effectInstanceId;
    }

    /**
     * 绑定到特定实体的对象的特定扭结点话粒子特效
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID entityId) {
        return playEffect(level, effectId, locator, entityId, UUID.randomUUID());
    }

    /**
     * 绑定到特定实体的对象的特定扭结点话粒子特效，可以使用指定的粒子实例 UUID
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID entityId, UUID effectInstanceId) {
        // Entity-bound defaults: zero offset, identity rotation, unit scale, and followEntity set
        // to true.
        return playEffect(level, effectId, Vec3.ZERO, new Quaternionf(), new Vec3(1.0, 1.0, 1.0), locator, entityId, true, effectInstanceId);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, String locator, UUID entityId, boolean followEntity, UUID effectInstanceId) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, -1, followEntity, effectInstanceId, true);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, String locator, UUID entityId, int entityRuntimeId, boolean followEntity, UUID effectInstanceId, boolean allowLooping) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity, effectInstanceId, allowLooping, 0, false);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, String locator, UUID entityId, int entityRuntimeId, boolean followEntity, UUID effectInstanceId, boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        if (!(level instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("method was called on a client-side level");
        }
        // The entity is looked up by UUID in this server level; a null id, or an entity not
        // present in this level, leaves trackedEntity null.
        Entity trackedEntity = entityId == null ? null : serverLevel.getEntity(entityId);
        // Players are chosen around the entity's current position when it is found, otherwise
        // around the given position. Example: an entity at (100, 64, 0) with position (0, 1, 0)
        // sends to players within 64 blocks of (100, 64, 0), while the payload still carries (0,
        // 1, 0).
        Vec3 sendPosition = trackedEntity == null ? position : trackedEntity.position();
        // The payload carries the found entity's network id, or -1 when no entity was found.
        PacketDistributor.sendToPlayersNear(
                serverLevel,
                null,
                sendPosition.x,
                sendPosition.y,
                sendPosition.z,
                DEFAULT_SEND_RADIUS,
                new ParticleEffectPlayPayload(
                        effectInstanceId,
                        effectId,
                        position,
                        rotation,
                        scale,
                        locator,
                        entityId,
                        trackedEntity == null ? -1 : trackedEntity.getId(),
                        followEntity,
                        allowLooping,
                        effectCount,
                        reportSpawnStatus
                )
        );
        return effectInstanceId;
    }

    /**
     * 停止特效播放
     */
    @Override
    public void stopEffect(Level level, UUID effectInstanceId) {
        // Stop messages, like the two methods below, reach every player in the dimension, so they
        // are not limited to players near where the effect was started.
        if (!(level instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("method was called on a client-side level");
        }
        PacketDistributor.sendToPlayersInDimension(
                serverLevel,
                new ParticleEffectStopPayload(effectInstanceId)
        );
    }

    /**
     * 停止特效发射，但允许已发射粒子继续存活
     */
    @Override
    public void stopEmitting(Level level, UUID effectInstanceId) {
        if (!(level instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("method was called on a client-side level");
        }
        PacketDistributor.sendToPlayersInDimension(
                serverLevel,
                new ParticleEffectStopEmittingPayload(effectInstanceId)
        );
    }

    @Override
    public void updateTransform(Level level, UUID effectInstanceId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        // Only the instance UUID identifies the effect; the new position, rotation and scale are
        // sent as given, with no entity lookup.
        if (!(level instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("method was called on a client-side level");
        }
        PacketDistributor.sendToPlayersInDimension(
                serverLevel,
                new ParticleEffectTransformPayload(effectInstanceId, position, rotation, scale)
        );
    }

}
