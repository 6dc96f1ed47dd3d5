package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.IAnimatable
import net.minecraft.world.phys.Vec3

/**
 * IK 求解流程中采集的完整调试样本。
 * 包含求解前、求解后、极向量应用后的关节/末端/靶点位置，以及坐标系原点。
 *
 * @property nodeId 节点逻辑名称
 * @property chainId 链标识符
 * @property animatable 坐标系提供者
 * @property base 局部坐标系原点
 * @property jointBefore 求解前中间关节位置
 * @property effectorBefore 求解前末端位置
 * @property target 原始目标位置
 * @property processedTarget 处理后的目标位置
 * @property jointAfterSolve 求解后中间关节位置
 * @property effectorAfterSolve 求解后末端位置
 * @property jointAfterPole 极向量应用后中间关节位置
 * @property effectorAfterPole 极向量应用后末端位置
 * @property poleTarget 极向量目标位置
 */
data class IkSolveDebugSample(
    val nodeId: String,
    val chainId: String,
    val animatable: IAnimatable<*>,
    val base: Vec3,
    val jointBefore: Vec3?,
    val effectorBefore: Vec3?,
    val target: Vec3,
    val processedTarget: Vec3,
    val jointAfterSolve: Vec3?,
    val effectorAfterSolve: Vec3?,
    val jointAfterPole: Vec3?,
    val effectorAfterPole: Vec3?,
    val poleTarget: Vec3?
)
