/*
 * Decides which root-motion axes keep their authoritative position when vanilla player packets
 * would overwrite it, and merges positions axis by axis. controlledAxes turns a RootMotionConfig
 * into a ControlledAxes set. preserveControlledAxes then takes each controlled coordinate from the
 * authoritative position and every other coordinate from the vanilla target. X and Z are
 * controlled only under exclusive planar authority, while Y and yaw follow the axis mask alone.
 */
package cn.tallenia.spark_core.animation.anim.play.root;

import net.minecraft.world.phys.Vec3;

/**
 * 根据根移动的权威轴向计算位置保持位。
 */
public final class RootMotionPlayerPacketAuthority {
    private RootMotionPlayerPacketAuthority() {
    }

    public record ControlledAxes(boolean x, boolean y, boolean z, boolean yaw) {
        public static final ControlledAxes NONE = new ControlledAxes(false, false, false, false);

        public boolean any() {
            return x || y || z || yaw;
        }
    }

    /**
     * A null or disabled config, or one whose runtime policy does not apply root motion, yields
     * NONE, so the vanilla target passes through unchanged.
     */
    public static ControlledAxes controlledAxes(RootMotionConfig config) {
        if (config == null || !config.getEnabled() || !config.getRuntimePolicy().getAppliesRootMotion()) {
            return ControlledAxes.NONE;
        }

        AxisMask mask = config.getAxisMask();
        boolean exclusivePlanar = config.getExclusivePlanarAuthority();
        return new ControlledAxes(
                exclusivePlanar && mask.getX(),
                mask.getY(),
                exclusivePlanar && mask.getZ(),
                mask.getYaw()
        );
    }

    /**
     * 仅取消权威轴向的原版包写回，其余朝向与轴向继续遵循普通玩家包同步。
     */
    public static Vec3 preserveControlledAxes(Vec3 authoritativePosition, Vec3 vanillaTarget, ControlledAxes axes) {
        // Yaw counts in any() but has no coordinate here, so with only yaw set the result equals
        // the vanilla target in value.
        if (axes == null || !axes.any()) {
            return vanillaTarget;
        }
        return new Vec3(
                axes.x() ? authoritativePosition.x : vanillaTarget.x,
                axes.y() ? authoritativePosition.y : vanillaTarget.y,
                axes.z() ? authoritativePosition.z : vanillaTarget.z
        );
    }
}
