/*
 * Holds the mob's vision angle and range, writes them as two floats and restores the defaults on
 * reset.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

/**
 * 搜索（视野）配置。
 */
class NpcSearchConfig(
    val mob: Mob
) : NpcDataComponent {
    /** 视野角度（度）。 */
    var visionFov: Float = DEFAULT_VISION_FOV

    /** 感知范围（格）。 */
    var visionRange: Float = DEFAULT_VISION_RANGE

    override fun save(tag: CompoundTag): CompoundTag {
        tag.putFloat(TAG_VISION_FOV, visionFov)
        tag.putFloat(TAG_VISION_RANGE, visionRange)
        return tag
    }

    override fun load(tag: CompoundTag) {
        // A key absent from the tag falls back to its default, so a tag holding only
        // SearchVisionFov 90 loads fov 90 and range 16.
        visionFov = if (tag.contains(TAG_VISION_FOV)) tag.getFloat(TAG_VISION_FOV) else DEFAULT_VISION_FOV
        visionRange = if (tag.contains(TAG_VISION_RANGE)) tag.getFloat(TAG_VISION_RANGE) else DEFAULT_VISION_RANGE
    }

    override fun reset() {
        visionFov = DEFAULT_VISION_FOV
        visionRange = DEFAULT_VISION_RANGE
    }

    /**
     * The same defaults serve as initial field values, reset values and values for missing keys.
     */
    companion object {
        const val DEFAULT_VISION_FOV = 120f
        const val DEFAULT_VISION_RANGE = 16f
        private const val TAG_VISION_FOV = "SearchVisionFov"
        private const val TAG_VISION_RANGE = "SearchVisionRange"
    }
}
