/*
 * Client event carrying a player and a validity flag; listeners set shouldRender and may store a
 * callback via modify, which applyModifier later runs.
 */
package cn.tallenia.spark_core.event

import net.minecraft.client.player.AbstractClientPlayer
import net.neoforged.bus.api.Event

class PlayerRenderAnimInFirstPersonEvent(
    val player: AbstractClientPlayer,
    val isValid: Boolean
): Event() {

    internal var modifier: () -> Unit = {}

    // 仅在 isValid 为真时才会实际渲染
    var shouldRender: Boolean = false
        get() = field && isValid

    fun modify(provider: () -> Unit) {
        modifier = provider
    }

    fun applyModifier() = modifier()
}
