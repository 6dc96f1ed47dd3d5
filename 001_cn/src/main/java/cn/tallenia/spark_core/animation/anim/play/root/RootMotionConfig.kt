/*
 * Holds the root motion settings for one animation graph, builds them from string metadata, and
 * carries them over the network. fromGraphMetadata lays each recognised metadata key over a
 * default config. Missing or unparseable values become null, or the default mask, so the default's
 * field is kept. The derived flags are not stored: each getter rebuilds a RootMotionRuntimePolicy
 * from the current field values. STREAM_CODEC writes and reads the fields in one fixed order, so
 * its encoder and decoder must change together.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/**
 * The defaults for rootMotionMode and exclusivePlanarAuthority are computed from earlier
 * parameters, so passing only enabled = true gives EVERYTHING mode. copy() reuses the current
 * values instead of re-running these defaults, so copying with a new enabled keeps the old mode.
 */
data class RootMotionConfig(
    /**
     * 兼容旧 authored controller 的“是否启用根运动”开关。
     */
    val enabled: Boolean = false,
    /**
     * 根运动骨骼名。
     * 用于标识模型中用于提取根运动的关键骨骼。
     */
    val rootBoneName: String = DEFAULT_ROOT_BONE_NAME,
    /**
     * 轴向启用遮罩。
     * 控制根运动哪些轴会应用到实体。
     */
    val axisMask: AxisMask = AxisMask(),
    /**
     * 混合权重。
     * 用于控制根运动对实体的影响程度。
     */
    val blendWeight: Double = 1.0,
    /**
     * 旋转缩放系数。
     * 用于调整实体旋转的缩放比例。
     */
    val rotationScale: Double = 1.0,
    /**
     * 是否使用实体局部空间对齐。
     */
    val useLocalSpace: Boolean = false,
    /**
     * 根运动模式。
     * 控制提取 root motion 后最终如何影响实体本体。
     * 默认：启用时为 [RootMotionMode.EVERYTHING]，否则为 [RootMotionMode.NONE]。
     */
    val rootMotionMode: RootMotionMode = if (enabled) {
        RootMotionMode.EVERYTHING
    } else {
        RootMotionMode.NONE
    },
    /**
     * 本体移动保留比例，范围 [0.0, 1.0]。
     */
    val vanillaMovementRetention: Double = 1.0,
    /**
     * 是否把 planar handoff 强制收敛为更严格的“独占式 takeover”。
     *
     * 默认跟随 [vanillaMovementRetention] 推导。
     */
    val exclusivePlanarAuthority: Boolean = RootMotionPlanarPolicy.exclusiveAuthorityForAuthoredRetention(
        vanillaMovementRetention
    )
) {
    /**
     * 旧版构造：模式由 [enabled] 推导，移动保留相关字段使用默认值。
     */
    constructor(
        enabled: Boolean,
        rootBoneName: String,
        axisMask: AxisMask,
        blendWeight: Double,
        rotationScale: Double,
        useLocalSpace: Boolean
    ) : this(
        enabled,
        rootBoneName,
        axisMask,
        blendWeight,
        rotationScale,
        useLocalSpace,
        if (enabled) RootMotionMode.EVERYTHING else RootMotionMode.NONE
    )

    // RootMotionRuntimePolicy.from(this) runs again on every access, and each getter below goes
    // through it, so every flag always matches the current fields.
    val runtimePolicy: RootMotionRuntimePolicy
        get() = RootMotionRuntimePolicy.from(this)

    val locomotionOwnershipPolicy: LocomotionOwnershipPolicy
        get() = runtimePolicy.ownership

    val extractsRootMotion: Boolean
        get() = runtimePolicy.extractsRootMotion

    val appliesRootMotion: Boolean
        get() = runtimePolicy.appliesRootMotion

    val ownsPlanarMovement: Boolean
        get() = runtimePolicy.ownsPlanarMovement

    val ownsYawRotation: Boolean
        get() = runtimePolicy.ownsYawRotation

    val shouldStripHorizontalTravel: Boolean
        get() = runtimePolicy.stripsVanillaHorizontalTravel

    companion object {
        const val DEFAULT_ROOT_BONE_NAME = "root"
        const val MOTION_ROOT_BONE_NAME = "motion_root"
        const val ROTATION_ROOT_BONE_NAME = "rotation_root"
        const val ROOT_MOTION_BONE_NAME = "rootMotion"

        /**
         * 从动画图元数据读取根运动配置，缺失或无法解析的键沿用 [defaultConfig]。
         */
        fun fromGraphMetadata(
            metadata: Map<String, String>,
            defaultConfig: RootMotionConfig = RootMotionConfig()
        ): RootMotionConfig {
            // An empty map returns defaultConfig itself. A non-empty map with no known keys still
            // goes through copy and gets its retention clamped.
            if (metadata.isEmpty()) return defaultConfig

            val enabled = readBoolean(metadata, "root_motion_enabled") ?: defaultConfig.enabled
            val axisMask = readAxisMask(metadata, defaultConfig.axisMask)
            // The prefixed key takes precedence, and the unprefixed key is read only when the
            // prefixed one is missing or is not a number.
            val configuredVanillaMovementRetention = readDouble(metadata, "root_motion_vanilla_movement_retention")
                ?: readDouble(metadata, "vanilla_movement_retention")
            val vanillaMovementRetention = configuredVanillaMovementRetention
                ?: defaultConfig.vanillaMovementRetention
            // An explicit flag wins. Without one, exclusivity is derived again only when retention
            // was authored in the metadata, so the default's own exclusivity survives metadata
            // that is silent about retention.
            val exclusivePlanarAuthority = readBoolean(metadata, "root_motion_exclusive_planar_authority")
                ?: if (configuredVanillaMovementRetention != null) {
                    RootMotionPlanarPolicy.exclusiveAuthorityForAuthoredRetention(vanillaMovementRetention)
                } else {
                    defaultConfig.exclusivePlanarAuthority
                }
            // Every field is overwritten here. Retention is clamped into [0.0, 1.0], so 1.5
            // becomes 1.0 and -0.2 becomes 0.0.
            return defaultConfig.copy(
                enabled = enabled,
                rootBoneName = metadata["root_motion_root_bone"]?.takeIf { it.isNotBlank() } ?: defaultConfig.rootBoneName,
                axisMask = axisMask,
                blendWeight = readDouble(metadata, "root_motion_blend_weight") ?: defaultConfig.blendWeight,
                rotationScale = readDouble(metadata, "root_motion_rotation_scale") ?: defaultConfig.rotationScale,
                useLocalSpace = readBoolean(metadata, "root_motion_use_local_space") ?: defaultConfig.useLocalSpace,
                rootMotionMode = RootMotionMode.parse(
                    metadata["root_motion_mode"],
                    if (enabled) {
                        // This is only the fallback handed to RootMotionMode.parse. If enabled,
                        // the default's mode is kept unless it is NONE, which becomes EVERYTHING.
                        // For example, a disabled default (NONE) with root_motion_enabled=true
                        // falls back to EVERYTHING.
                        defaultConfig.rootMotionMode.takeIf { it != RootMotionMode.NONE } ?: RootMotionMode.EVERYTHING
                    } else {
                        RootMotionMode.NONE
                    }
                ),
                vanillaMovementRetention = vanillaMovementRetention.coerceIn(0.0, 1.0),
                exclusivePlanarAuthority = exclusivePlanarAuthority
            )
        }

        private fun readBoolean(
            metadata: Map<String, String>,
            key: String
        ): Boolean? {
            // Input is trimmed and lowercased first, so " TRUE " reads as true. An unrecognised
            // word such as "maybe" gives null, and the caller's default applies.
            return when (metadata[key]?.trim()?.lowercase()) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off" -> false
                else -> null
            }
        }

        private fun readDouble(
            metadata: Map<String, String>,
            key: String
        ): Double? {
            // Surrounding whitespace is removed before parsing, and text that is not a number
            // gives null, so the caller's default is kept.
            return metadata[key]?.trim()?.toDoubleOrNull()
        }

        private fun readAxisMask(
            metadata: Map<String, String>,
            defaultMask: AxisMask
        ): AxisMask {
            // "all" and "none" are keywords, and any other text is scanned for letters. "xz"
            // enables x and z. In "xyaw", "yaw" is removed before the y test, so y stays false
            // while yaw is true. "rot" anywhere also enables yaw.
            val packedMask = metadata["root_motion_axis_mask"]?.trim()?.lowercase()?.let { rawMask ->
                when (rawMask) {
                    "all" -> AxisMask(
                        x = true,
                        y = true,
                        z = true,
                        yaw = true
                    )
                    "none" -> AxisMask(
                        x = false,
                        y = false,
                        z = false,
                        yaw = false
                    )
                    else -> AxisMask(
                        x = 'x' in rawMask,
                        y = 'y' in rawMask.replace("yaw", ""),
                        z = 'z' in rawMask,
                        yaw = "yaw" in rawMask || "rot" in rawMask
                    )
                }
            } ?: defaultMask
            // Each per-axis key overrides the packed mask on its own. For example, mask "all" plus
            // root_motion_axis_y=false leaves x, z and yaw on.
            return AxisMask(
                x = readBoolean(metadata, "root_motion_axis_x") ?: packedMask.x,
                y = readBoolean(metadata, "root_motion_axis_y") ?: packedMask.y,
                z = readBoolean(metadata, "root_motion_axis_z") ?: packedMask.z,
                yaw = readBoolean(metadata, "root_motion_axis_yaw") ?: packedMask.yaw
            )
        }

        /**
         * The decoder below reads the fields in exactly this write order. Moving or adding a field
         * on one side only would shift every later read.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, RootMotionConfig> = StreamCodec.of(
            { buf, v ->
                buf.writeBoolean(v.enabled)
                buf.writeUtf(v.rootBoneName)
                // The axis mask and mode use their own codecs, so a change to their layout also
                // changes this stream.
                AxisMask.STREAM_CODEC.encode(buf, v.axisMask)
                buf.writeDouble(v.blendWeight)
                buf.writeDouble(v.rotationScale)
                buf.writeBoolean(v.useLocalSpace)
                RootMotionMode.STREAM_CODEC.encode(buf, v.rootMotionMode)
                // Retention is written as it is, but the decoder clamps it into [0.0, 1.0], so an
                // out-of-range value arrives clamped on the other side.
                buf.writeDouble(v.vanillaMovementRetention)
                buf.writeBoolean(v.exclusivePlanarAuthority)
            },
            { buf ->
                RootMotionConfig(
                    enabled = buf.readBoolean(),
                    rootBoneName = buf.readUtf(),
                    axisMask = AxisMask.STREAM_CODEC.decode(buf),
                    blendWeight = buf.readDouble(),
                    rotationScale = buf.readDouble(),
                    useLocalSpace = buf.readBoolean(),
                    rootMotionMode = RootMotionMode.STREAM_CODEC.decode(buf),
                    vanillaMovementRetention = buf.readDouble().coerceIn(0.0, 1.0),
                    exclusivePlanarAuthority = buf.readBoolean()
                )
            }
        )
    }
}
