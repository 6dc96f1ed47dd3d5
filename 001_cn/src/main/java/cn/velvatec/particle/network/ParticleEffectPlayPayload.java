/*
 * Describes one particle effect instance to be played and handles it on the client. The record's
 * fields go through STREAM_CODEC in a fixed order, and the nullable locator and entity UUID are
 * each preceded by a presence flag. handleInClient defers its work through the context's
 * enqueueWork. It then calls one of two ParticleEffects.burst overloads, depending on whether the
 * payload names any locator, entity UUID or non-negative entity runtime id. instanceId is the key
 * that the stop, stop-emitting and transform payloads use to address the same effect later.
 */
package cn.velvatec.particle.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

/**
 * locator and entityId may be null, and an entityRuntimeId below zero means no runtime id; the
 * shorter constructors pass -1 for that case.
 */
public record ParticleEffectPlayPayload(
        UUID instanceId,
        ResourceLocation effectId,
        Vec3 position,
        Quaternionf rotation,
        Vec3 scale,
        String locator,
        UUID entityId,
        int entityRuntimeId,
        boolean followEntity,
        boolean allowLooping,
        int effectCount,
        boolean reportSpawnStatus
) implements CustomPacketPayload {
    /**
     * The namespaced id spark_core:play_particle_effect is what tells this payload apart from the
     * other spark_core particle payloads.
     */
    public static final CustomPacketPayload.Type<ParticleEffectPlayPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spark_core", "play_particle_effect"));

    /**
     * Builds a free-standing effect with no locator, no entity UUID, runtime id -1, followEntity
     * off, looping allowed, effectCount 0 and no spawn-status report. These values make
     * handleInClient take its first branch.
     */
    public ParticleEffectPlayPayload(UUID instanceId, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        this(instanceId, effectId, position, rotation, scale, null, null, -1, false, true, 0, false);
    }

    /**
     * Keeps the caller's attachment fields but fixes effectCount at 0 and reportSpawnStatus at
     * false.
     */
    public ParticleEffectPlayPayload(UUID instanceId, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, String locator, UUID entityId, int entityRuntimeId, boolean followEntity, boolean allowLooping) {
        this(instanceId, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity, allowLooping, 0, false);
    }

    /**
     * decode must read exactly the sequence that encode writes. Reordering, adding or removing a
     * field on one side alone shifts every field after it.
     */
    public static final StreamCodec<FriendlyByteBuf, ParticleEffectPlayPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectPlayPayload decode(@NotNull FriendlyByteBuf buffer) {
            UUID id = buffer.readUUID();
            ResourceLocation effectId = ResourceLocation.STREAM_CODEC.decode(buffer);
            Vec3 pos = buffer.readVec3();
            Quaternionf rotation = ParticlePayloadCodecs.readQuaternion(buffer);
            Vec3 scale = buffer.readVec3();
            // A false flag means null and nothing follows, so a null locator costs one byte
            // instead of a string.
            String locator = buffer.readBoolean() ? buffer.readUtf() : null;
            UUID entityId = buffer.readBoolean() ? buffer.readUUID() : null;
            // Sent as a VarInt, so small values are compact, but the -1 default still takes five
            // bytes.
            int entityRuntimeId = buffer.readVarInt();
            boolean followEntity = buffer.readBoolean();
            boolean allowLooping = buffer.readBoolean();
            int effectCount = buffer.readVarInt();
            boolean reportSpawnStatus = buffer.readBoolean();
            return new ParticleEffectPlayPayload(id, effectId, pos, rotation, scale, locator, entityId, entityRuntimeId, followEntity, allowLooping, effectCount, reportSpawnStatus);
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectPlayPayload payload) {
            buffer.writeUUID(payload.instanceId());
            ResourceLocation.STREAM_CODEC.encode(buffer, payload.effectId());
            buffer.writeVec3(payload.position());
            ParticlePayloadCodecs.writeQuaternion(buffer, payload.rotation());
            buffer.writeVec3(payload.scale());
            // Write the flag first and then the value only when present, in the same order decode
            // reads them.
            buffer.writeBoolean(payload.locator() != null);
            if (payload.locator() != null) {
                buffer.writeUtf(payload.locator());
            }
            buffer.writeBoolean(payload.entityId() != null);
            if (payload.entityId() != null) {
                buffer.writeUUID(payload.entityId());
            }
            // Always written, even when entityId is present, so decode never has to infer it.
            buffer.writeVarInt(payload.entityRuntimeId());
            buffer.writeBoolean(payload.followEntity());
            buffer.writeBoolean(payload.allowLooping());
            buffer.writeVarInt(payload.effectCount());
            buffer.writeBoolean(payload.reportSpawnStatus());
        }
    };

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectPlayPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only when all three attachment targets are absent does the effect play at the bare
            // position. For example, the five-argument constructor gives null, null and -1, which
            // selects this overload.
            if (payload.locator() == null && payload.entityId() == null && payload.entityRuntimeId() < 0) {
                cn.velvatec.particle.api.ParticleEffects.burst(
                        context.player().level(),
                        payload.effectId(),
                        payload.position(),
                        payload.rotation(),
                        payload.scale(),
                        payload.instanceId(),
                        payload.allowLooping(),
                        payload.effectCount(),
                        payload.reportSpawnStatus()
                );
            } else {
                // Any single target is enough for this branch: a locator alone, an entity UUID
                // alone, or a runtime id of 0 or more. The nulls and the -1 are passed through
                // unchanged.
                cn.velvatec.particle.api.ParticleEffects.burst(
                        context.player().level(),
                        payload.effectId(),
                        payload.position(),
                        payload.rotation(),
                        payload.scale(),
                        payload.locator(),
                        payload.entityId(),
                        payload.entityRuntimeId(),
                        payload.followEntity(),
                        payload.instanceId(),
                        payload.allowLooping(),
                        payload.effectCount(),
                        payload.reportSpawnStatus()
                );
            }
        });
    }
}
