package cn.tallenia.spark_core.visual_effect.trail

import java.awt.Color
import net.minecraft.resources.ResourceLocation

/** How a trail looks: its texture, how many ticks each point lives, and its colour at full life. */
data class TrailInfo(
    val textureLocation: ResourceLocation,
    val lifeTime: Int,
    val defaultColor: Color,
)
