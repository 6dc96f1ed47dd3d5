package cn.velvatec.npc.control.combat_spacing

/** A horizontal movement step (x, z). */
data class HorizontalMovement(val x: Double, val z: Double)
