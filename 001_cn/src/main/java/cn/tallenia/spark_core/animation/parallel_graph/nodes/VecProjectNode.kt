package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class VecProjectNode : PrimitiveNode() {
    /**
     * The part of vector along onto: (v·o / o·o) o. A zero onto gives zero.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val vector = inputVec3("vector", context)
        val onto = inputVec3("onto", context)
        val ontoLengthSqr = onto.lengthSqr()
        if (ontoLengthSqr <= 1.0E-12) return NodeOutput.fromVector3(Vec3.ZERO)
        // onto need not be unit length. For example, (2,3,0) onto (2,0,0) gives 4/4 = 1 times
        // onto, which is (2,0,0).
        return NodeOutput.fromVector3(onto.scale(vector.dot(onto) / ontoLengthSqr))
    }
}
