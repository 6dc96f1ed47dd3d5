package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/**
 * 地标定义：在目标骨骼的局部空间描述一个点（locator/pivot/cube/local）。
 */
data class LandmarkSpec(
    val name: String,
    val source: LandmarkSource,
    val boneName: String? = null,
    val cubeIndex: Int? = null,
    /** 仅对 [LandmarkSource.LOCAL_POINT] 生效 */
    val local: Vec3? = null,
    val endpoint: CubeEndpoint? = null,
    /** 仅对 [LandmarkSource.LOCATOR_BONE] 生效 */
    val locatorName: String? = null,
)
