package cn.velvatec.particle.common.data

/**
 * How a definition's particles are drawn: their facing and whether world light reaches them.
 */
data class ParticlePreset(
    private val faceCameraMode: BillboardMode = BillboardMode.ROTATE_XYZ,
    private val lighting: Boolean = false,
) {
    enum class BillboardMode {
        ROTATE_XYZ,
        ROTATE_Y,
        LOOKAT_XYZ,
        LOOKAT_Y,
        DIRECTION_X,
        DIRECTION_Y,
        DIRECTION_Z;

        companion object {
            /**
             * Names match ignoring case and surrounding spaces. A null or unknown name gives
             * ROTATE_XYZ, the same as the default.
             */
            fun fromJson(raw: String?): BillboardMode =
                entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: ROTATE_XYZ
        }
    }

    fun getFaceCameraMode(): BillboardMode = faceCameraMode

    fun hasLighting(): Boolean = lighting
}
