/*
 * Sends a new position, rotation and scale for an existing effect instance and applies them on the
 * client through ParticleEffects.updateTransform. The codec writes the UUID, the position, the
 * rotation and the scale in that order, and decode reads them back the same way. The rotation uses
 * the same ParticlePayloadCodecs helpers as the play payload. The handler defers the update
 * through the context's enqueueWork and uses the receiving player's level.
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
 * Unlike the play payload, this one has no effect id or attachment fields; only instanceId links
 * it to the effect being moved.
 */
public record ParticleEffectTransformPayload(UUID instanceId, Vec3 position, Quaternionf rotation, Vec3 scale) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ParticleEffectTransformPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spark_core", "transform_particle_effect"));

    /**
     * The field order here must stay identical between decode and encode, because nothing in the
     * stream marks where one field ends.
     */
    public static final StreamCodec<FriendlyByteBuf, ParticleEffectTransformPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectTransformPayload decode(@NotNull FriendlyByteBuf buffer) {
            UUID id = buffer.readUUID();
            Vec3 pos = buffer.readVec3();
            // This shares the quaternion helpers with ParticleEffectPlayPayload, so changing their
            // format changes both payloads at once.
            Quaternionf rotation = ParticlePayloadCodecs.readQuaternion(buffer);
            Vec3 scale = buffer.readVec3();
            return new ParticleEffectTransformPayload(id, pos, rotation, scale);
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectTransformPayload payload) {
            buffer.writeUUID(payload.instanceId());
            buffer.writeVec3(payload.position());
            ParticlePayloadCodecs.writeQuaternion(buffer, payload.rotation());
            buffer.writeVec3(payload.scale());
        }
    };

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectTransformPayload payload, IPayloadContext context) {
        // All three transform values are passed together, so a caller that only wants to move the
        // effect must still resend the current rotation and scale.
        context.enqueueWork(() -> cn.velvatec.particle.api.ParticleEffects.updateTransform(
                context.player().level(),
                payload.instanceId(),
                payload.position(),
                payload.rotation(),
                payload.scale()
        ));
    }
}
