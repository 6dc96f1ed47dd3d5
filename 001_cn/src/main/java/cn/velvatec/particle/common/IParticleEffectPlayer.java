package cn.velvatec.particle.common;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * 用于归一化不同宿主 API 语义的 Spark 风格粒子播放接口。
 */
public interface IParticleEffectPlayer {
    /** 在世界空间位置播放 effect。 */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos);

    /** 在世界空间位置播放 effect，并显式设置旋转。 */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot);

    /** 在世界空间位置播放 effect，并显式设置旋转和缩放。 */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale);

    /** 使用显式姿态并复用调用方拥有的 instance UUID 播放 effect。 */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale, UUID instanceId);

    /** 播放 effect 时携带调用方 loop 意图；默认实现忽略 loop。 */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale, UUID instanceId, boolean loop) {
        // Default drops loop; implementations that support looping must override this overload.
        return playEffect(level, effectId, pos, rot, scale, instanceId);
    }

    /**
     * 播放 effect 并携带 loop 和 fixed-count 元数据。
     *
     * <p>默认实现忽略 effect count，回落到 loop-only 重载。</p>
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale,
                            UUID instanceId, boolean loop, int effectCount, boolean reportSpawnResult) {
        // Default drops effectCount and reportSpawnResult and delegates to the loop-only overload.
        return playEffect(level, effectId, pos, rot, scale, instanceId, loop);
    }

    /** 将 effect 挂载到目标 entity 上的命名 locator，并给出显式世界姿态。 */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale,
                    String locator, UUID targetEntityId, boolean bindToEntity, UUID instanceId);

    /** 通过 locator 和 entity binding 播放 effect；默认实现忽略 runtime entity id。 */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale,
                            String locator, UUID targetEntityId, int targetEntityRuntimeId,
                            boolean bindToEntity, UUID instanceId) {
        // Default drops targetEntityRuntimeId and relies on the UUID alone to find the entity.
        return playEffect(level, effectId, pos, rot, scale, locator, targetEntityId, bindToEntity, instanceId);
    }

    /** 通过 locator 和 binding 播放 effect，并携带调用方 loop 和 fixed-count 元数据。 */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale,
                            String locator, UUID targetEntityId, int targetEntityRuntimeId,
                            boolean bindToEntity, UUID instanceId, boolean loop, int effectCount,
                            boolean reportSpawnResult) {
        // Chains down through the loop-only overload; effectCount and reportSpawnResult are lost
        // unless an implementation overrides this.
        return playEffect(level, effectId, pos, rot, scale, locator, targetEntityId,
                targetEntityRuntimeId, bindToEntity, instanceId, loop);
    }

    /** 通过 locator 和 binding 播放 effect，并携带 loop 元数据但不携带 effect-count 信息。 */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 pos, Quaternionf rot, Vec3 scale,
                            String locator, UUID targetEntityId, int targetEntityRuntimeId,
                            boolean bindToEntity, UUID instanceId, boolean loop) {
        // Default drops loop, ending at the runtime-id overload, which in turn drops the runtime
        // id.
        return playEffect(level, effectId, pos, rot, scale, locator, targetEntityId,
                targetEntityRuntimeId, bindToEntity, instanceId);
    }

    /** 通过命名 locator 播放 effect。 */
    UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID targetEntityId);

    /** 通过命名 locator 播放 effect，并复用调用方拥有的 instance UUID。 */
    UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID targetEntityId, UUID instanceId);

    /** 停止一个 effect instance。 */
    void stopEffect(Level level, UUID instanceId);

    /** 让 effect instance 停止发射。 */
    void stopEmitting(Level level, UUID instanceId);

    /** 更新运行中 effect instance 的世界姿态。 */
    void updateTransform(Level level, UUID instanceId, Vec3 pos, Quaternionf rot, Vec3 scale);
}
