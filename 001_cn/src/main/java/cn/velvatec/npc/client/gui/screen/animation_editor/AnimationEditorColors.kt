package cn.velvatec.npc.client.gui.screen.animation_editor

/** Line colours of the curves, taken in turn by curve index. */
internal val CURVE_COLORS: IntArray = intArrayOf(
    0xFFE0604F.toInt(),
    0xFF6FCF5A.toInt(),
    0xFF5A8FE0.toInt(),
    0xFFE0C04F.toInt(),
    0xFFB76FE0.toInt(),
    0xFF4FD0D0.toInt(),
)

/** Node colours of the notify classes, picked by the hash of the class name. */
internal val NOTIFY_CLASS_COLORS: IntArray = intArrayOf(
    0xFF3F7FBF.toInt(),
    0xFFBF7F3F.toInt(),
    0xFF5FAF5F.toInt(),
    0xFFAF5FAF.toInt(),
    0xFFBFBF4F.toInt(),
    0xFF4FAFAF.toInt(),
)
