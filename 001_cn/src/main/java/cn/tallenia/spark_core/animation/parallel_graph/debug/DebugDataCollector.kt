package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.nodes.StateMachineNode

/**
 * 采集 StateMachine 调试快照
 */
fun NodeInstance.getStateMachineSnapshot(enablePerBone: Boolean): StateMachineSnapshot? {
    // Only a StateMachineNode can build a snapshot; every other node kind returns null rather than
    // an empty snapshot.
    return if (this is StateMachineNode) {
        this.buildDebugSnapshot(enablePerBone)
    } else null
}
