/*
 * Carries a sound id, category, position, pitch and volume in a network packet, written and read
 * by a hand-written StreamCodec. On receipt, the handler defers playback to the context's work
 * queue, where ClientSpreadingSoundPlayer plays the sound at the given position.
 */
package cn.tallenia.spark_core.sound.payload;

import cn.tallenia.spark_core.sound.ClientSpreadingSoundPlayer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ImmediateSoundPayload(
        ResourceLocation soundId,
        SoundSource soundSource,
        Vec3 position,
        float pitch,
        float volume
) implements CustomPacketPayload {

    /**
     * The id under which this payload type is known on the network.
     */
    public static final CustomPacketPayload.Type<ImmediateSoundPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spark_core", "play_immediate_sound_payload"));
    public static final StreamCodec<FriendlyByteBuf, ImmediateSoundPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ImmediateSoundPayload decode(@NotNull FriendlyByteBuf buffer) {
            // Fields are read in the same order that encode writes them: id, enum, vector, then
            // pitch before volume. Both of the last two are plain floats, so swapping them would
            // exchange pitch and volume without any error.
            return new ImmediateSoundPayload(
                    buffer.readResourceLocation(),
                    buffer.readEnum(SoundSource.class),
                    buffer.readVec3(),
                    buffer.readFloat(),
                    buffer.readFloat()
            );
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ImmediateSoundPayload value) {
            buffer.writeResourceLocation(value.soundId());
            // writeEnum sends the constant's ordinal, so both sides need the same SoundSource
            // constant order.
            buffer.writeEnum(value.soundSource());
            buffer.writeVec3(value.position());
            buffer.writeFloat(value.pitch());
            buffer.writeFloat(value.volume());
        }
    };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handler(ImmediateSoundPayload payload, IPayloadContext context) {
        // enqueueWork moves playback off the network thread onto the main thread, where the client
        // sound system is used.
        context.enqueueWork(() -> {
            ClientSpreadingSoundPlayer.playImmediateSound(
                    payload.soundId(),
                    payload.soundSource(),
                    payload.position(),
                    payload.pitch(),
                    payload.volume()
            );
        });
    }

}
