/*
 * Builds three example animation graph definitions with the parallelGraph DSL. Each declares typed
 * parameters and Blend2Node nodes whose values are literals or strings starting with "$". A
 * FinalPoseNode takes the blend's "pose" output as its "inputPose", and that node's "pose" is
 * passed to output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.examples

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import cn.tallenia.spark_core.animation.parallel_graph.dsl.parallelGraph
import cn.tallenia.spark_core.animation.parallel_graph.nodes.Blend2Node
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode

object GraphExamples {

    /**
     * The alpha value is the string "$speed", which spells the name of the FLOAT parameter
     * declared just above.
     */
    fun createSimpleBlendGraph(): ParallelGraphDefinition = parallelGraph("sparkcore:example_simple_blend") {
        parameter("speed", ParameterType.FLOAT, 0f, true)
        val blend = node<Blend2Node>("blend") {
            param("alpha", "\$speed")
        }
        val finalPose = node<FinalPoseNode>("output") {
            // Wiring goes through the value that node returned, so a node must be declared before
            // another node can take its output.
            input("inputPose", blend.output("pose"))
        }
        output(finalPose.output("pose"))
        metadata("author", "SparkCore Team")
        metadata("description", "简单的速度混合图")
    }

    fun createLayeredBlendGraph(): ParallelGraphDefinition = parallelGraph("sparkcore:example_layered_blend") {
        parameter("moveSpeed", ParameterType.FLOAT, 0f)
        parameter("strafeSpeed", ParameterType.FLOAT, 0f)
        parameter("isInAir", ParameterType.BOOLEAN, false)

        val upperBlend = node<Blend2Node>("upper_blend") {
            param("alpha", "\$entity.velocity")
        }
        node<Blend2Node>("head_blend") {
            param("alpha", "\$cache.headYaw")
        }
        val finalPose = node<FinalPoseNode>("output") {
            input("inputPose", upperBlend.output("pose"))
        }

        output(finalPose.output("pose"))
        metadata("author", "SparkCore Team")
        metadata("description", "分层混合示例")
        metadata("complexity", "medium")
    }

    fun createBindingDemoGraph(): ParallelGraphDefinition = parallelGraph("sparkcore:example_bindings") {
        parameter("testParam", ParameterType.FLOAT, 1.0f)

        // Sets each value form side by side: a plain float, a graph parameter name, dotted entity,
        // cache and warp paths, and an escaped one. The escaped Kotlin literal yields the runtime
        // text \$notABinding, with a real backslash before the dollar sign.
        val demo = node<Blend2Node>("binding_demo") {
            param("literal", 0.5f)
            param("graphParam", "\$testParam")
            param("entityField", "\$entity.velocity")
            param("cacheValue", "\$cache.headYaw")
            param("warpTarget", "\$warp.jumpTarget")
            param("escaped", "\\\$notABinding")
        }

        val finalPose = node<FinalPoseNode>("output") {
            input("inputPose", demo.output("pose"))
        }
        output(finalPose.output("pose"))
    }
}
