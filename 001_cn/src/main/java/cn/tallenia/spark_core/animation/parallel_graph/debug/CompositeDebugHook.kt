/*
 * Forwards every debug callback of the parallel animation graph to a list of DebugHook instances,
 * one after another in the order they were added. The list is a CopyOnWriteArrayList, so each
 * dispatch walks the snapshot taken when its forEach starts. A hook added or removed during a
 * callback, even from inside a hook, is first seen on the next callback. Every forwarded call sits
 * in its own try/catch on Exception, so a failing hook is logged at debug level and the hooks
 * after it still run. Errors and other non-Exception Throwables are not caught and stop the
 * dispatch.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import org.slf4j.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 组合调试钩子
 *
 * 允许将多个调试钩子组合成一个，依次调用每个钩子的回调。
 * 单个钩子抛出的异常会被记录并忽略，不影响其余钩子。
 *
 * @param initialHooks 初始钩子列表
 */
public class CompositeDebugHook(
    initialHooks: List<DebugHook> = emptyList()
) : DebugHook {

    /**
     * Holds the registered hooks. Copy-on-write makes each add or remove copy the whole array,
     * while iteration needs no locking and never throws ConcurrentModificationException. This
     * suits a list that changes rarely and is read on every graph update.
     */
    private val _hooks = CopyOnWriteArrayList<DebugHook>(initialHooks)

    /**
     * 获取所有钩子
     */
    public val hooks: List<DebugHook>
        get() = _hooks.toList()

    /**
     * 添加钩子
     */
    public fun addHook(hook: DebugHook) {
        // Uses equals to skip duplicates, so a hook gets at most one call per event. For example,
        // addHook(a) called twice leaves size at 1, and a later removeHook(a) returns true and
        // leaves the list empty.
        if (!_hooks.contains(hook)) {
            _hooks.add(hook)
        }
    }

    /**
     * 移除钩子
     */
    public fun removeHook(hook: DebugHook): Boolean = _hooks.remove(hook)

    /**
     * 获取钩子数量
     */
    public val size: Int get() = _hooks.size

    // ========== 更新生命周期 ==========

    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        // Every callback below follows this pattern. It catches per hook, not around the loop, so
        // an exception from the second of three hooks still lets the third run. The debug level
        // hides these failures unless that logger level is enabled.
        _hooks.forEach { hook ->
            try {
                hook.onUpdateStart(instance, context)
            } catch (e: Exception) {
                // simpleName is null for anonymous classes and lambdas, so the message then reads
                // "null" in place of a class name.
                logger.debug("CompositeDebugHook.onUpdateStart 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    /**
     * Each hook gets the same activeNodes list and nodeWeights map references, in order. A hook
     * therefore sees whatever an earlier hook left in those objects.
     */
    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long
    ) {
        _hooks.forEach { hook ->
            try {
                hook.onUpdateEnd(instance, activeNodes, nodeWeights, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onUpdateEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    // ========== 评估生命周期 ==========

    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        _hooks.forEach { hook ->
            try {
                hook.onEvaluateStart(instance, context)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onEvaluateStart 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    /**
     * rootMotion is passed through unchanged, null included, so each hook must handle a missing
     * root motion itself.
     */
    override fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long
    ) {
        _hooks.forEach { hook ->
            try {
                hook.onEvaluateEnd(instance, finalPose, rootMotion, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onEvaluateEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    /**
     * layerIndex and nodeIds are forwarded exactly as the caller supplied them, with no check on
     * range or emptiness.
     */
    override fun onLayerStart(instance: ParallelGraphInstance, layerIndex: Int, nodeIds: List<String>) {
        _hooks.forEach { hook ->
            try {
                hook.onLayerStart(instance, layerIndex, nodeIds)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onLayerStart 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    override fun onLayerEnd(instance: ParallelGraphInstance, layerIndex: Int, duration: Long) {
        _hooks.forEach { hook ->
            try {
                hook.onLayerEnd(instance, layerIndex, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onLayerEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    override fun onNodeEvaluateEnd(instance: ParallelGraphInstance, nodeId: String, duration: Long) {
        _hooks.forEach { hook ->
            try {
                hook.onNodeEvaluateEnd(instance, nodeId, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onNodeEvaluateEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    /**
     * stageName is an opaque label here. The stage strings are decided wholly by the caller.
     */
    override fun onNodeEvaluateStageEnd(
        instance: ParallelGraphInstance,
        nodeId: String,
        stageName: String,
        duration: Long
    ) {
        _hooks.forEach { hook ->
            try {
                hook.onNodeEvaluateStageEnd(instance, nodeId, stageName, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onNodeEvaluateStageEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    override fun onUpdatePassEnd(instance: ParallelGraphInstance, duration: Long) {
        _hooks.forEach { hook ->
            try {
                hook.onUpdatePassEnd(instance, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onUpdatePassEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    override fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, duration: Long) {
        _hooks.forEach { hook ->
            try {
                hook.onBridgeStageEnd(instance, stageName, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onBridgeStageEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    // ========== 嵌套图生命周期 ==========

    override fun onNestedGraphEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        nodeId: String,
        childInstance: ParallelGraphInstance,
        duration: Long
    ) {
        // Carries both parent and child graph instances, so hooks can tell nested evaluation apart
        // from the parent graph's own nodes.
        _hooks.forEach { hook ->
            try {
                hook.onNestedGraphEvaluateEnd(parentInstance, nodeId, childInstance, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onNestedGraphEvaluateEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    override fun onNestedNodeEvaluateEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        duration: Long
    ) {
        _hooks.forEach { hook ->
            try {
                hook.onNestedNodeEvaluateEnd(parentInstance, parentNodeId, childInstance, childNodeId, duration)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onNestedNodeEvaluateEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    /**
     * The widest callback: it pairs the parent and child instances and node IDs with the stage
     * name, so hooks can attribute a stage's duration to one node inside one nested graph.
     */
    override fun onNestedNodeEvaluateStageEnd(
        parentInstance: ParallelGraphInstance,
        parentNodeId: String,
        childInstance: ParallelGraphInstance,
        childNodeId: String,
        stageName: String,
        duration: Long
    ) {
        _hooks.forEach { hook ->
            try {
                hook.onNestedNodeEvaluateStageEnd(
                    parentInstance,
                    parentNodeId,
                    childInstance,
                    childNodeId,
                    stageName,
                    duration
                )
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onNestedNodeEvaluateStageEnd 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    // ========== 状态机事件 ==========

    override fun onStateMachineTransition(
        instance: ParallelGraphInstance,
        stateMachineNodeId: String,
        fromStateId: String,
        toStateId: String,
        logicType: String
    ) {
        // The from and to state IDs and logicType are forwarded without checks. A transition whose
        // from and to are the same state is still delivered.
        _hooks.forEach { hook ->
            try {
                hook.onStateMachineTransition(instance, stateMachineNodeId, fromStateId, toStateId, logicType)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onStateMachineTransition 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    // ========== 参数事件 ==========

    override fun onParameterChanged(
        instance: ParallelGraphInstance,
        parameterName: String,
        oldValue: Any?,
        newValue: Any?
    ) {
        // oldValue and newValue are typed Any? and may be null. Each hook does its own casting,
        // and a failed cast is caught and logged like any other hook exception.
        _hooks.forEach { hook ->
            try {
                hook.onParameterChanged(instance, parameterName, oldValue, newValue)
            } catch (e: Exception) {
                logger.debug("CompositeDebugHook.onParameterChanged 钩子异常: ${hook::class.simpleName}", e)
            }
        }
    }

    public companion object {
        /**
         * One logger is shared by all instances in the companion object. The hook class name in
         * each message is what tells failures apart.
         */
        private val logger = LoggerFactory.getLogger(CompositeDebugHook::class.java)
    }
}
