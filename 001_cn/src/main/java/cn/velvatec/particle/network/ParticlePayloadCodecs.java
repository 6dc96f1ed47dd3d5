package cn.velvatec.particle.network;

import net.minecraft.network.FriendlyByteBuf;

import org.joml.Quaternionf;

/**
 * Shared pieces of the particle payloads' stream codecs.
 */
final class ParticlePayloadCodecs {
    private ParticlePayloadCodecs() {
    }

    /** A rotation as its four components x, y, z, w. */
    static void writeQuaternion(FriendlyByteBuf buffer, Quaternionf rotation) {
        buffer.writeFloat(rotation.x);
        buffer.writeFloat(rotation.y);
        buffer.writeFloat(rotation.z);
        buffer.writeFloat(rotation.w);
    }

    static Quaternionf readQuaternion(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the four reads take x, y, z, w in the order
        // they were written.
        return new Quaternionf(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }
}
