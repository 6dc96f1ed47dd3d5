/*
 * Carries only an effect instance UUID and, on the client, asks ParticleEffects.stopEmitting to
 * act on that instance in the receiving player's level. The codec writes and reads just the
 * 16-byte UUID. The handler defers the call through the context's enqueueWork. The UUID is
 * expected to match the instanceId sent earlier in a play payload.
 */
package cn.velvatec.particle.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ParticleEffectStopEmittingPayload(UUID instanceId) implements CustomPacketPayload {
    /**
     * This id is distinct from spark_core:stop_particle_effect, so the two stop requests stay
     * separate payload types even though their contents are identical.
     */
    public static final CustomPacketPayload.Type<ParticleEffectStopEmittingPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spark_core", "stop_emitting_particle_effect"));

    public static final StreamCodec<FriendlyByteBuf, ParticleEffectStopEmittingPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectStopEmittingPayload decode(@NotNull FriendlyByteBuf buffer) {
            return new ParticleEffectStopEmittingPayload(buffer.readUUID());
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectStopEmittingPayload payload) {
            buffer.writeUUID(payload.instanceId());
        }
    };

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectStopEmittingPayload payload, IPayloadContext context) {
        // The level comes from context.player() at the time the queued work runs, not from the
        // payload itself.
        context.enqueueWork(() -> cn.velvatec.particle.api.ParticleEffects.stopEmitting(context.player().level(), payload.instanceId()));
    }
}
