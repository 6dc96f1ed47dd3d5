package cn.tallenia.spark_core.animation.ik

/**
 * Per-entity IK holder that animatables expose next to their FABRIK chain map.
 */
class IKManager
