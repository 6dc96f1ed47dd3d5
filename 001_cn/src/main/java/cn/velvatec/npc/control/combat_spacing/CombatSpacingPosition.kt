package cn.velvatec.npc.control.combat_spacing

/** A horizontal position (x, z). */
data class CombatSpacingPosition(val x: Double, val z: Double)
