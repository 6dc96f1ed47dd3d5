package cn.tallenia.spark_core.visual_effect

import cn.tallenia.spark_core.event.PhysicsLevelTickEvent
import cn.tallenia.spark_core.registry.common.SparkVisualEffects
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent

/** Drives every registered visual effect from the client tick, the client physics step and the level render. */
object VisualEffectTicker {
    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        SparkVisualEffects.ALL.forEach { it.tick() }
    }

    @SubscribeEvent
    fun onPhysicsTick(event: PhysicsLevelTickEvent.Post) {
        // Server physics levels do not advance client effects.
        if (!event.level.mcLevel.isClientSide) return
        SparkVisualEffects.ALL.forEach { it.physTick(event.level) }
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // The event fires for every stage, so this draws once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return
        val mc = Minecraft.getInstance()
        val buffers = mc.renderBuffers().bufferSource()
        val partialTicks = event.partialTick.getGameTimeDeltaPartialTick(true)
        SparkVisualEffects.ALL.forEach { it.render(mc, event.camera.position, event.poseStack, buffers, partialTicks) }
        // Flushes here so the lines draw in this stage and not later in the frame.
        buffers.endBatch()
    }
}
