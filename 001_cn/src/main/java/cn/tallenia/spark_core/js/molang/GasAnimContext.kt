/*
 * Lets a GraalVM script register a "Footstep" gameplay event notify on the wrapped AnimInstance,
 * with foot, surface, effect tag and volume carried in the payload.
 */
package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotify
import org.graalvm.polyglot.HostAccess
import kotlin.jvm.JvmOverloads

class GasAnimContext(private val anim: AnimInstance) {

    @HostAccess.Export
    @JvmOverloads
    fun add_footstep(
        time: Double,
        foot: String = "left",
        surface: String = "",
        effectTag: String = "ability.footstep",
        volume: Double = 1.0,
    ) {
        // A blank effectTag falls back to "ability.footstep", and the same resolved tag serves as
        // the event tag and as the payload's "effectTag".
        val tag = effectTag.ifBlank { "ability.footstep" }
        anim.registerNotify(
            AnimNotify.GameplayEventPoint(
                notifyType = "Footstep",
                time = time.coerceAtLeast(0.0).toFloat(),
                tag = tag,
                payload = mapOf(
                    "foot" to foot,
                    "surface" to surface,
                    "effectTag" to tag,
                    "volume" to volume
                ),
                name = "Footstep"
            )
        )
    }
}
