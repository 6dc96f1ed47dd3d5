/*
 * Embeds a whole graph inside one node of a parent graph. Initialization looks up a definition in
 * GraphRegistry by an id given as a String or ResourceLocation, parses the paramBindings map, and
 * builds a child ParallelGraphInstance that shares the parent's task executor. Each update
 * resolves the bindings against the parent context, writes non-null results into the child, and
 * forwards the update with the graph context swapped for a new sub-context. Each evaluation builds
 * another sub-context and runs the child synchronously, timing it for the parent's debug hook. All
 * sub-contexts reuse one parameter map, and nothing reaches the child until onInitialize has
 * succeeded.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.NestedGraphTimingDebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import kotlinx.coroutines.runBlocking
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 子图节点实现。
 *
 * 通过 subGraphId 从 [GraphRegistry] 加载图定义 [ParallelGraphDefinition]，
 * 在运行时递归评估子图内部节点。
 *
 * ## 参数列表
 * - `subGraphId` (String 或 ResourceLocation): 子图图定义 ID（资源路径字符串，如 `spark_core:locomotion/default`）
 * - `paramBindings` (Map): 父图到子图的参数映射
 *
 * ## 动态参数绑定
 * 格式：`"子图参数名" to "表达式"`，表达式通过 [ParameterBinding] 解析。
 *
 * ## onInitialize 流程
 * 1. 从 GraphRegistry 加载子图定义
 * 2. 初始化 subContext 和 subGraphParameters
 * 3. 创建子图实例
 *
 * ## onUpdate 流程
 * 1. 基于父图上下文解析 paramBindings 配置的表达式
 * 2. 将结果写入子图参数
 * 3. 调用子图实例的 update(subUpdateContext)，其中 subUpdateContext 的 graphContext 为新建子上下文
 *
 * ## Evaluate 流程
 * 创建 subContext 并调用子图实例的 evaluateOutputWithRootMotion，失败时回退到 evaluate。
 *
 * ## 设计说明
 * SubGraphNode 与父图共享 TaskExecutorRef。
 *
 * ## 错误处理
 * - subGraphId 缺失：日志错误，子图实例保持 null → evaluate 返回空 Pose
 * - subGraphId 无法解析为 ResourceLocation：日志错误，子图实例保持 null
 * - GraphRegistry 中找不到子图定义：日志错误，子图实例保持 null
 * - 动态参数绑定失败：日志错误，跳过该绑定（使用旧值）
 */
class SubGraphNode : NodeInstance() {

    /**
     * Exposes the child instance to code that walks nested graphs. The list is empty until
     * initialization succeeds and empty again after onDestroy.
     */
    internal override fun nestedGraphInstances(): Collection<ParallelGraphInstance> =
        listOfNotNull(subGraphInstance)

    // ========== 子图状态 ==========

    /**
     * 子图图定义
     */
    private var subGraphDefinition: ParallelGraphDefinition? = null

    /**
     * 子图运行时实例
     */
    private var subGraphInstance: ParallelGraphInstance? = null

    /**
     * 子图参数 Map（长期存活）
     *
     * 在 onInitialize 中创建，onUpdate 和 onEvaluate 创建子上下文时复用此 Map，
     * 而不是每次临时创建空 Map，使子图参数在帧间保留。
     */
    private var subGraphParameters: MutableMap<String, Any> = mutableMapOf()

    /**
     * 动态参数绑定配置
     *
     * 键：子图参数名
     * 值：ParameterBinding（已解析的表达式）
     *
     * 在 [onInitialize] 中从节点参数 paramBindings 读取，
     * 每帧基于父图上下文解析并写入子图。
     */
    private var paramBindings: Map<String, ParameterBinding> = emptyMap()

    // ========== NodeInstance 生命周期 ==========

    /**
     * onInitialize
     *
     * 从参数读取子图 ID，加载图定义并创建子图实例。
     */
    override fun onInitialize(context: GraphContext) {
        // Base initialization runs first. Every failure below returns early with the child
        // instance still null, so update does nothing and evaluate returns an empty pose.
        super.onInitialize(context)

        val subGraphIdValue = getParameter("subGraphId", context)
        if (subGraphIdValue == null) {
            logger.error("SubGraphNode '{}' 缺少 subGraphId 参数", id)
            return
        }

        // subGraphId 可能为字符串或 ResourceLocation 对象
        val subGraphId: ResourceLocation = when (subGraphIdValue) {
            is ResourceLocation -> subGraphIdValue
            is String -> {
                try {
                    // A string such as spark_core:locomotion/default is parsed here. A malformed
                    // string throws, is logged, and aborts initialization.
                    ResourceLocation.parse(subGraphIdValue)
                } catch (e: Exception) {
                    logger.error("SubGraphNode '{}' 的 subGraphId 无法解析为 ResourceLocation: $subGraphIdValue", id, e)
                    return
                }
            }
            else -> {
                logger.error("SubGraphNode '{}' 的 subGraphId 类型不支持: ${subGraphIdValue.javaClass.name}, 期望 String 或 ResourceLocation", id)
                return
            }
        }

        // 从注册表加载图定义
        val definition = GraphRegistry.get(subGraphId)
        if (definition == null) {
            logger.error("SubGraphNode '{}' 无法找到子图定义: ${subGraphId}", id)
            return
        }
        subGraphDefinition = definition

        // 解析动态参数绑定配置
        paramBindings = (getParameter("paramBindings", context) as? Map<*, *>)?.let { map ->
            map.entries
                .mapNotNull { (key, value) ->
                    val paramName = key?.toString() ?: return@mapNotNull null
                    // Entries with a null key or value are dropped. Values are parsed from their
                    // toString text, and when two keys have the same string form, toMap keeps the
                    // last one.
                    val expression = value?.toString() ?: return@mapNotNull null
                    paramName to ParameterBinding.parse(expression)
                }
                .toMap()
        } ?: emptyMap()

        // 创建子图上下文
        // 注意：subGraphParameters 在此创建，整个子图生命周期复用此 Map
        subGraphParameters = mutableMapOf()
        // This sub-context only seeds the child instance. Update and evaluate each build their own
        // from the context they receive, using the parent's runtime path plus this node's id, e.g.
        // root/feet for parent path root and id feet.
        val subContext = context.createSubContext(
            subGraphDefinition = definition,
            parameterStorage = emptyMap(),
            parameterMapping = subGraphParameters,
            runtimeGraphPathOverride = "${context.runtimeGraphPath}/$id",
        )

        // 创建子图实例
        val parentGraph = graphInstance
        // The child uses the parent's taskExecutorRef. The same subGraphParameters map is passed
        // both as its initial parameters and as the contexts' parameter mapping.
        subGraphInstance = ParallelGraphInstance(
            definition = definition,
            initialContext = subContext,
            taskExecutorRef = parentGraph.taskExecutorRef,
            initialParameters = subGraphParameters,
        )

        logger.debug("SubGraphNode '{}' 初始化完成: subGraphId={}, paramBindings={}", id, subGraphId, paramBindings?.keys)
    }

    /**
     * onUpdate
     *
     * 从父图上下文读取动态参数绑定并注入子图，然后调用子图实例执行 update 流程。
     *
     * ## 动态参数注入流程
     * 1. 获取 parentContext（即 context.graphContext）
     * 2. 遍历 paramBindings 配置：
     *    - 使用 resolve(parentContext) 解析值
     *    - 非 null 结果通过 instance.setParameter 写入子图
     * 3. 仅替换 graphContext（指向新建子上下文），保留其他字段
     * 4. 调用 subGraphInstance.update(subUpdateContext)
     *
     * ## 注意
     * 传入的 updateContext 的 graphContext 字段指向父图的 GraphContext，
     * 这里将其覆盖为子图的 subContext。
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // Before a successful initialization the update is skipped entirely.
        val instance = subGraphInstance ?: return

        val definition = subGraphDefinition
        val parentContext = context.graphContext
        // Without a parent context no binding can be resolved. The child is still updated below,
        // but with the unmodified update context.
        if (parentContext == null) {
            if (paramBindings?.isNotEmpty() == true) {
                logger.warn("SubGraphNode '{}' 在 Update 阶段无法获取父图 GraphContext, 跳过参数映射", id)
            }
        } else {
            // 动态参数注入：从父图上下文读取参数并写入子图动态参数
            if (paramBindings?.isNotEmpty() == true) {
                for ((childParam, binding) in paramBindings) {
                    try {
                        // A null result leaves the child parameter at its previous value. An
                        // exception skips only this binding, so the remaining bindings are still
                        // applied.
                        val value = binding.resolve(parentContext)
                        if (value != null) {
                            instance.setParameter(childParam, value)
                        }
                    } catch (e: Exception) {
                        logger.error("SubGraphNode '{}' 解析/写入子图参数失败: param='{}'", id, childParam, e)
                    }
                }
            }
        }

        // 复用 subGraphParameters
        val subContext = if (parentContext != null && definition != null) {
            // A new sub-context is built each frame from the current parent context, but it always
            // points at the same long-lived parameter map.
            parentContext.createSubContext(
                subGraphDefinition = definition,
                parameterStorage = emptyMap(),
                parameterMapping = subGraphParameters,
                runtimeGraphPathOverride = "${parentContext.runtimeGraphPath}/$id",
            )
        } else {
            null
        }

        // 仅替换 graphContext 字段（指向子图上下文），保留其他字段
        val subUpdateContext = if (subContext != null) {
            // copy keeps every other field of the update context and replaces only graphContext
            // with the child's context.
            context.copy(graphContext = subContext)
        } else {
            context
        }

        instance.update(subUpdateContext)
    }

    /**
     * onEvaluate
     *
     * 递归评估子图内部节点，返回子图输出。
     *
     * ## 递归评估流程
     * 1. 检查子图实例是否已初始化
     * 2. 创建子图评估上下文（空的静态参数 + 动态参数）
     * 3. 调用 subGraphInstance.evaluateOutputWithRootMotion(subContext, false)，
     *    失败时回退到 subGraphInstance.evaluate(subContext)
     * 4. 返回子图输出
     *
     * @param context 父图评估上下文
     * @return 子图输出的 NodeOutput
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val instance = subGraphInstance
        val definition = subGraphDefinition

        // Covers a missing id, a bad id, a missing definition, and the state after onDestroy.
        if (instance == null || definition == null) {
            logger.warn("SubGraphNode '{}' 子图尚未初始化或加载失败, 返回空姿态", id)
            return NodeOutput.fromPose(PoseData.empty())
        }

        // 创建子图评估上下文
        // 复用同一个长期存活的 subGraphParameters
        val subContext = context.createSubContext(
            subGraphDefinition = definition,
            parameterStorage = emptyMap(),
            parameterMapping = subGraphParameters,
            runtimeGraphPathOverride = "${context.runtimeGraphPath}/$id",
        )

        // 调试时序：父图侧在调用点记录子图 evaluate 总耗时。
        val parentGraph = graphInstance
        // The child's own hook is saved so it can be restored afterwards. While the parent has a
        // hook, the child reports through a wrapper tagged with the parent instance and this
        // node's id.
        val parentDebugHook = parentGraph.debugHook
        val previousChildDebugHook = instance.debugHook
        if (parentDebugHook != null) {
            instance.debugHook = NestedGraphTimingDebugHook(parentDebugHook, graphInstance, id)
        }
        // The measured span includes the root-motion attempt, any fallback, and the blocking wait.
        val subGraphStartTime = System.nanoTime()
        val output = try {
            // runBlocking holds the calling thread until the suspending child evaluation finishes,
            // so the parent receives the result synchronously.
            runBlocking {
                try {
                    // uploadRootMotion is passed as false. On any exception, the plain evaluate
                    // result is wrapped as a pose output instead.
                    instance.evaluateOutputWithRootMotion(subContext, uploadRootMotion = false)
                } catch (e: Exception) {
                    logger.warn("SubGraphNode '{}' evaluateWithRootMotion 失败，回退到 evaluate", id, e)
                    NodeOutput.fromPose(instance.evaluate(subContext))
                }
            }
        } finally {
            // The previous hook is restored even if the fallback also throws. In that case the
            // exception propagates and the end callback below is not reached.
            instance.debugHook = previousChildDebugHook
        }
        parentDebugHook?.onNestedGraphEvaluateEnd(
            parentInstance = parentGraph,
            nodeId = id,
            childInstance = instance,
            duration = System.nanoTime() - subGraphStartTime,
        )
        return output
    }

    /**
     * onDestroy
     *
     * 销毁子图实例并清理资源。
     */
    override fun onDestroy() {
        // The fields are reset in finally whether or not destroy throws, so a later evaluate
        // returns an empty pose. The parameter map is cleared in place rather than replaced.
        try {
            subGraphInstance?.destroy()
        } catch (e: Exception) {
            logger.error("销毁 SubGraphNode '{}' 的子图实例时出错", id, e)
            return
        } finally {
            subGraphInstance = null
            subGraphDefinition = null
            subGraphParameters.clear()
            paramBindings = emptyMap()
        }
    }

    /**
     * Before initialization or after onDestroy, the id is null and both counts are zero.
     */
    override fun getDebugCustomData(): Map<String, Any?> = mapOf(
        "subGraphId" to subGraphDefinition?.id?.toString(),
        "isInitialized" to (subGraphInstance != null),
        "paramBindingCount" to paramBindings.size,
        "subGraphParameterCount" to subGraphParameters.size,
    )

    /**
     * Root-motion animation instances come from the child graph. The collection is empty when
     * there is no child.
     */
    override fun getAnimInstancesForRootMotion(): Collection<AnimInstance> =
        subGraphInstance?.collectAnimInstancesForRootMotion() ?: emptyList()

    // ========== 静态成员 ==========

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SubGraphNode::class.java)

        /** 注册时使用的实现 ID */
        const val IMPL_ID = "sparkcore:sub_graph"
    }
}
