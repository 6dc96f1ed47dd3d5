/*
 * Turns loosely written text into one of three yaw writer choices.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

enum class ProgramYawWriter {
    TURN_SYSTEM,
    DRIVER,
    NONE;

    companion object {
        fun from(raw: Any?): ProgramYawWriter {
            // Trims, lowercases and swaps hyphens for underscores, so " NPC-Driver" gives DRIVER;
            // null or unknown text yields TURN_SYSTEM.
            return when (raw?.toString()?.trim()?.lowercase()?.replace('-', '_')) {
                "none", "hold", "root_motion" -> NONE
                "driver", "ai", "npc_driver", "locomotion_driver", "navigation" -> DRIVER
                "turn_system", "turnsystem", "als", "controller" -> TURN_SYSTEM
                else -> TURN_SYSTEM
            }
        }
    }
}
