package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * 读取实体运动学快照。
 */
class ReadEntityMotionNode : EntityMotionSnapshotNode()
