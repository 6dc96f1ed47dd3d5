/*
 * Enumerates the kinds of data value. Each kind is serialized as its lowercased constant name, and
 * the codec reads and writes those names.
 */
package cn.tallenia.spark_core.animation.parallel_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable

enum class DataType : StringRepresentable {

    POSE,
    FLOAT,
    VECTOR3,
    BOOLEAN,
    ANY,
    IK_ENV,
    INT,
    QUATERNION,
    BONE_MASK,
    ANIMATION_CURVE,
    TRANSFORM,
    PATH,
    SURFACE_HIT,
    COLLISION_HIT,
    CAPSULE,
    CANDIDATE,
    FOOT_LOCK,
    ROOT_MOTION_COMMAND,
    MOVEMENT_CONSTRAINT,
    PLAY_RATE_COMMAND,
    STRIDE_SCALE_COMMAND,
    SAMPLE_TIME_COMMAND,
    DISTANCE_MATCH_RESULT,
    ENTITY_HEIGHT_COMMAND,
    GAMEPLAY_EVENT_COMMAND,
    PREDICTION_CHANNEL,
    DEBUG_GEOMETRY,
    TELEMETRY_EVENT,
    LOCOMOTION_STATE,
    IK_TARGET_COMMAND;

    /**
     * Lowercasing the constant name gives the serialized key, so ROOT_MOTION_COMMAND becomes
     * root_motion_command. Renaming a constant changes its stored form.
     */
    override fun getSerializedName(): String = name.lowercase()

    companion object {
        val CODEC: Codec<DataType> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
