package cn.velvatec.combat.reaction.client

/**
 * Where a combat reaction screen's virtual canvas stands on the real screen: the canvas size in
 * canvas units, drawn scaled by [scale] with its top-left corner at ([offsetX], [offsetY]).
 */
data class CombatReactionScreenGeometry(
    val scale: Double,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val offsetX: Double,
    val offsetY: Double,
)
