/*
 * Carries an effect instance UUID and, on the client, hands it to ParticleEffects.stop for the
 * receiving player's level. Encoding is just the UUID, read back in the same single step. The
 * handler defers the call through the context's enqueueWork. The UUID is expected to match the
 * instanceId of a previously played effect.
 */
package cn.velvatec.particle.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ParticleEffectStopPayload(UUID instanceId) implements CustomPacketPayload {
    /**
     * The registered id spark_core:stop_particle_effect is what distinguishes this payload from
     * the stop-emitting one, whose body is the same single UUID.
     */
    public static final CustomPacketPayload.Type<ParticleEffectStopPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spark_core", "stop_particle_effect"));

    public static final StreamCodec<FriendlyByteBuf, ParticleEffectStopPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectStopPayload decode(@NotNull FriendlyByteBuf buffer) {
            return new ParticleEffectStopPayload(buffer.readUUID());
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectStopPayload payload) {
            buffer.writeUUID(payload.instanceId());
        }
    };

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectStopPayload payload, IPayloadContext context) {
        // Like the other handlers here, this only forwards the UUID, so any handling of an unknown
        // instance rests with ParticleEffects.stop.
        context.enqueueWork(() -> cn.velvatec.particle.api.ParticleEffects.stop(context.player().level(), payload.instanceId()));
    }
}
