/*
 * Base class for the nodes of a parallel animation graph; it holds each node's per-frame state
 * plus the hooks that drive it. onInitialize compiles the definition's default params into
 * bindings once. Each frame, resetForUpdate clears weight, activity and inputs; then onUpdate
 * calls accumulateUpdateContribution once per incoming path, summing weight and firing onActivate
 * on the rising edge. The per-edge hooks decide what each child receives, and the evaluateForGraph
 * overloads produce output from inputs filled in by setInput. Parameter getters resolve bindings
 * against a GraphContext on every call, and graphInstance, id and definition must be assigned
 * before any of this runs.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.variable.PropertyAccessorCache
import cn.tallenia.spark_core.util.math.SpaceConversion
import com.mojang.serialization.Dynamic
import net.minecraft.util.StringRepresentable
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/**
 * 节点实例基类 - 所有节点实现的基类
 *
 * 生命周期:
 * 0. onInitialize() - 实例创建时调用一次，预解析参数绑定
 * 1. onActivate() - 节点被激活时调用
 * 2. onUpdate() - 每帧调用，更新状态
 * 3. onEvaluate() - 产生输出
 * 4. onDeactivate() - 节点停用时调用
 * 5. onDestroy() - 实例销毁时调用
 */
abstract class NodeInstance {
    /** 指向所属图实例的引用（供子类如嵌套图节点访问） */
    internal lateinit var graphInstance: ParallelGraphInstance

    /** 节点ID */
    lateinit var id: String

    /** 节点定义 */
    lateinit var definition: NodeDefinition

    /** 节点输入连接（端口名 -> 输出） */
    protected val inputCache = mutableMapOf<String, NodeOutput>()

    /** 输出缓存 */
    var cachedOutput: NodeOutput? = null
        /**
         * Only resetForUpdate leaves this value untouched; clearCache nulls it, and
         * refreshCachedEvaluation returns it as is, so it can be null before the first evaluation.
         */
        internal set

    /** 累计权重（update时累加，供 evaluate 阶段使用） */
    var weight: Float = 0f
        /**
         * Reset to 0 by resetForUpdate and raised by every accumulateUpdateContribution call in
         * the frame; for example, two paths bringing 0.3 and 0.5 leave 0.8.
         */
        protected set

    /** 参数名 -> 参数绑定 */
    private val parameterBindings = mutableMapOf<String, ParameterBinding>()

    /**
     * 是否激活（权重 > 0 或强制更新）
     */
    var isActive: Boolean = false
        /**
         * Recomputed on each contribution and cleared by resetForUpdate, so within a frame it
         * reflects everything accumulated so far.
         */
        protected set

    /**
     * 上一帧是否激活
     *
     * 用于检测节点是否刚刚变为激活状态，以支持精确的激活/停用钩子。
     */
    var wasActiveLastFrame: Boolean = false
        /**
         * Nothing in this class sets it; the rising-edge check in accumulateUpdateContribution
         * reads it to avoid calling onActivate again for a node that was already active.
         */
        internal set

    /**
     * 标记本帧是否发生过 graph-lifecycle 激活，避免同一帧重复触发 `onActivate()`。
     */
    private var activatedThisFrameByLifecycle = false

    /**
     * 节点能力声明。
     * 默认只声明 PURE_EVALUATE。
     */
    open val capabilities: Set<NodeCapability> = setOf(NodeCapability.PURE_EVALUATE)

    /** 嵌套图实例扩展点：默认无嵌套图。 */
    internal open fun nestedGraphInstances(): Collection<ParallelGraphInstance> = emptyList()

    /**
     * 初始化节点实例
     * 子类可重写以添加额外的初始化逻辑，但应调用 super.onInitialize(context)
     */
    open fun onInitialize(context: GraphContext) {
        // Each default param is first converted to a plain literal; if that fails, the Dynamic's
        // underlying value is used as the raw binding source.
        definition.defaultParams.forEach { (key, dynamic) ->
            val rawValue = convertDynamicLiteral(dynamic) ?: dynamic.value
            parameterBindings[key] = when {
                // Strings beginning with "$" are compiled as property-access bindings through the
                // shared PropertyAccessorCache, and every other value is handed to
                // ParameterBinding.parse.
                rawValue is String && rawValue.startsWith("$") && !rawValue.startsWith("\\$") ->
                    PropertyAccessorCache.getOrCompile(rawValue).binding
                else -> ParameterBinding.parse(rawValue)
            }
        }
    }

    /**
     * 激活节点
     */
    open fun onActivate() {
        // 默认无操作，子类可重写
    }

    /**
     * 每帧更新节点状态
     */
    open fun onUpdate(context: UpdateContext) {
        accumulateUpdateContribution(context)
    }

    /**
     * update 阶段的默认累计逻辑：LOD 检查、权重累加与激活边沿判断。
     */
    internal fun accumulateUpdateContribution(context: UpdateContext) {
        val wasActiveBeforeUpdate = isActive

        // LOD 距离阈值检查
        val threshold = definition.lodThreshold
        // A negative threshold disables the LOD check. With threshold 2 and lodLevel 3, the call
        // returns before adding any weight, so the node stays inactive unless another path
        // activates it.
        if (threshold >= 0 && context.lodLevel > threshold) return

        // 收集本次 update 带来的权重贡献，供 evaluate 阶段读取。
        weight += context.weight
        // The 0.0001 epsilon keeps tiny float residues from counting as active, while forceUpdate
        // activates the node even at zero weight.
        isActive = weight > 0.0001f || context.forceUpdate
        // update 期间可能在多个路径上收到 0 -> 非 0 的贡献。
        // 这里用本轮起始状态作为边沿判断，避免多次累计后被误判成“已经激活过”而跳过 onActivate。
        if (!wasActiveLastFrame && !wasActiveBeforeUpdate && isActive && !activatedThisFrameByLifecycle) {
            activateForGraphLifecycle()
        }
    }

    /**
     * 计算需要向子节点传递的权重
     * 默认：直接传递自身权重
     */
    open fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        // The incoming context weight is passed on, not the accumulated weight field, so each path
        // forwards only its own contribution.
        return updateContext.weight
    }

    /**
     * 是否强制更新子节点
     * true：即使权重为0也更新（用于保持状态）
     * false：权重为0时不更新
     *
     */
    open fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        return false
    }

    /**
     * 声明作用在当前目标 pose 输入边上的 reset-on-activation 语义。
     * 默认 false。
     *
     * @param targetPort 目标端口名
     */
    open fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean {
        return false
    }

    /**
     * 声明作用在当前目标 pose 输入边上的 restart-on-update 语义。
     * 默认 false。
     */
    open fun shouldRestartChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean {
        return false
    }

    /**
     * 声明当前 pose 边实际应沿用的 request identity。
     *
     * - 默认返回当前上下文中归一化后的 request identity。
     * - 节点可覆写以在边级别裁剪或替换 identity。
     */
    open fun playbackRequestIdentityForChild(
        targetPort: String,
        updateContext: UpdateContext
    ): PlaybackRequestIdentity? {
        return updateContext.playbackRequestIdentity?.normalizedOrNull()
    }

    /**
     * 声明作用在当前目标 pose 输入边上的 force release 语义。
     * 默认 false。
     */
    open fun shouldReleaseChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean {
        return false
    }

    /**
     * 声明当前节点是否把“父边 restart-on-update”继续传播到对应的 pose 子边。
     *
     * 默认行为：
     * - 仅影响 pose 数据流边
     * - 子边权重 > 0 时传播
     * - 或父边要求重启且本节点只有一个 pose 输入时传播
     */
    open fun shouldPropagateRestartFromParentToChild(
        targetPort: String,
        childWeight: Float,
        forceChildUpdate: Boolean,
        updateContext: UpdateContext
    ): Boolean {
        // An unknown port name gives a null type, which is treated like a non-pose port and never
        // propagates.
        val dataType = definition.inputPorts.firstOrNull { it.name == targetPort }?.dataType
        if (dataType != DataType.POSE) return false
        // For example, a node with two pose inputs and a child weight of 0 does not propagate even
        // when the parent restarts, while a single-pose-input node does.
        return childWeight > 0.0001f
                || (updateContext.playbackRestart && definition.inputPorts.count { it.dataType == DataType.POSE } == 1)
    }

    /**
     * 声明当前节点是否把“父边 release”继续传播到对应的 pose 子边。
     *
     * 默认只传播到 pose 边；可覆写此方法显式剪枝。
     */
    open fun shouldPropagateReleaseFromParentToChild(
        targetPort: String,
        childWeight: Float,
        forceChildUpdate: Boolean,
        updateContext: UpdateContext
    ): Boolean {
        val dataType = definition.inputPorts.firstOrNull { it.name == targetPort }?.dataType
        // Release ignores weight entirely: any declared pose port propagates, and unknown or
        // non-pose ports do not.
        return dataType == DataType.POSE
    }

    /**
     * 评估节点 - 核心方法
     *
     * ⚠️ 可能每帧调用多次！必须无副作用！
     *
     * @return 本节点产生的数值输出端口的值
     */
    abstract fun onEvaluate(context: GraphContext): NodeOutput

    /**
     * 评估节点，并允许依赖最近一次 `onUpdate()` 的结果。
     * 默认回退到无副作用 evaluate。
     */
    open fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput = onEvaluate(context)

    /**
     * 引擎使用的“完整 evaluate”入口。
     */
    internal fun evaluateForGraph(context: GraphContext): NodeOutput {
        // This overload performs the side-effect-free evaluation with no update data.
        return onEvaluate(context)
    }

    internal fun evaluateForGraph(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput {
        // This overload has an update context, so it routes to onUpdateEvaluate, which subclasses
        // may override to read state from the latest onUpdate.
        return onUpdateEvaluate(context, updateContext)
    }

    /**
     * 引擎使用的 lazy evaluate 入口，返回当前缓存的输出。
     */
    internal fun refreshCachedEvaluation(): NodeOutput? {
        // Nothing is evaluated here; the last stored output is returned, which is null until one
        // has been set.
        return cachedOutput
    }

    /**
     * 仅在图级调试钩子存在时测量 evaluate 内部阶段耗时。
     * 0 表示当前没有 hook，调用点可以直接短路。
     */
    protected fun beginEvaluateStageTiming(): Long =
        if (graphInstance.debugHook != null) System.nanoTime() else 0L

    /**
     * A startNs of 0 means no hook existed when timing began. The hook is read again here, so a
     * hook removed during the stage is also skipped, and hook exceptions are swallowed.
     */
    protected fun endEvaluateStageTiming(stageName: String, startNs: Long) {
        if (startNs <= 0L) return
        val hook = graphInstance.debugHook ?: return
        try {
            hook.onNodeEvaluateStageEnd(graphInstance, id, stageName, System.nanoTime() - startNs)
        } catch (_: Exception) {
            // 忽略钩子异常，避免性能观测影响本帧逻辑。
        }
    }

    /**
     * The finally block reports timing even when the block throws; the exception itself still
     * propagates to the caller.
     */
    protected inline fun <T> measureEvaluateStage(stageName: String, block: () -> T): T {
        val startNs = beginEvaluateStageTiming()
        try {
            return block()
        } finally {
            endEvaluateStageTiming(stageName, startNs)
        }
    }

    /**
     * 停用节点
     */
    open fun onDeactivate() {
        // 默认无操作，子类可重写
    }

    /**
     * 未激活节点的每帧后处理钩子（默认无操作）。
     */
    open fun onPostUpdateInactive(context: UpdateContext) {}

    /**
     * 销毁节点实例
     * 实例被彻底销毁时调用
     */
    open fun onDestroy() {
        // 默认无操作，子类可重写
    }

    /**
     * 便捷方法：获取图实例
     */
    protected fun graphInstanceOrNull(): ParallelGraphInstance? =
        if (::graphInstance.isInitialized) graphInstance else null

    /**
     * 便捷方法：获取输入值
     */
    protected fun getInput(portName: String): NodeOutput {
        // resetForUpdate clears inputCache, so inputs must be set again each frame before
        // evaluation reads them.
        return inputCache[portName]
            ?: throw IllegalStateException("Input port '$portName' is not connected in node '$id'")
    }

    protected fun getInputOrNull(portName: String): NodeOutput? = inputCache[portName]

    /**
     * 设置输入值
     */
    fun setInput(portName: String, output: NodeOutput) {
        inputCache[portName] = output
    }

    /**
     * 获取额外参数（每次调用重新解析，支持动态绑定）
     */
    protected fun getParameter(name: String, context: GraphContext): Any? {
        // This returns null for an unknown name or before onInitialize has filled the bindings.
        // Otherwise the binding is resolved fresh on each call, so values bound to properties can
        // change between frames.
        val binding = parameterBindings[name] ?: return null
        return binding.resolve(context)
    }

    protected inline fun <reified T : Any?> getTypedParameter(name: String, context: GraphContext): T? {
        // A resolved value of the wrong type yields null rather than throwing.
        return getParameter(name, context) as? T
    }

    protected fun getBooleanParameter(name: String, default: Boolean, context: GraphContext): Boolean {
        // Numbers are truncated before the test, so 0.5 becomes 0 and gives false. Strings count
        // as true only for "true" (in any case) or "1".
        return when (val value = getParameter(name, context)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> default
        }
    }

    protected fun getIntParameter(name: String, default: Int, context: GraphContext): Int {
        // Numbers are truncated toward zero, so 2.9 gives 2, and non-numeric strings fall back to
        // the default.
        return when (val value = getParameter(name, context)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: default
            else -> default
        }
    }

    protected fun getStringParameter(name: String, default: String, context: GraphContext): String {
        // Any non-null resolved value is stringified, so a number 3 returns "3".
        return getParameter(name, context)?.toString() ?: default
    }

    protected fun getExpressionParameter(name: String, default: String): String {
        // This reads the raw default param and skips the binding entirely, so a "$..." string
        // comes back unresolved. A non-string value fails asString and yields the default.
        return definition.defaultParams[name]?.asString()?.result()?.orElse(default) ?: default
    }

    /**
     * 清除缓存（用于强制重新评估）
     */
    fun clearCache() {
        cachedOutput = null
    }

    /** 将 Dynamic 字面量转换为数字、布尔、字符串、列表或映射；无法转换时返回 null。 */
    private fun convertDynamicLiteral(dynamic: Dynamic<*>): Any? {
        // The first read that succeeds wins, tried in the order number, boolean, string.
        val numResult = dynamic.asNumber().result()
        if (numResult.isPresent) return numResult.get()
        val boolResult = dynamic.asBoolean().result()
        if (boolResult.isPresent) return boolResult.get()
        val strResult = dynamic.asString().result()
        if (strResult.isPresent) return strResult.get()

        // Elements are converted recursively. An empty result falls through, so an empty list
        // literal is never returned as a list.
        val listValues = dynamic.asList { convertDynamicLiteral(it) }
        if (listValues.isNotEmpty()) {
            return listValues
        }

        val mapResult = dynamic.getMapValues().result()
        if (mapResult.isPresent) {
            val converted = linkedMapOf<String, Any?>()
            mapResult.get().forEach { (keyDynamic, valueDynamic) ->
                val key = convertDynamicLiteral(keyDynamic)?.toString().orEmpty()
                if (key.isNotEmpty()) {
                    converted[key] = convertDynamicLiteral(valueDynamic)
                }
            }
            // A map that loses every entry this way falls through to null.
            if (converted.isNotEmpty()) {
                return converted
            }
        }

        // A null result makes onInitialize use the Dynamic's raw value instead.
        return null
    }

    /**
     * 重置节点状态（用于重新update）
     */
    fun resetForUpdate() {
        // Clearing the lifecycle flag lets onActivate fire again on a new rising edge this update
        // pass.
        weight = 0f
        isActive = false
        activatedThisFrameByLifecycle = false
        inputCache.clear()
        // 注意：不清除 cachedOutput
    }

    /**
     * 由图生命周期触发激活钩子，并标记本帧已激活。
     */
    internal fun activateForGraphLifecycle() {
        // The flag is set before onActivate runs, so any accumulation triggered later this frame
        // will not fire activation again.
        activatedThisFrameByLifecycle = true
        onActivate()
    }

    /**
     * 图生命周期复位当前激活态，并立刻补发一次 `onActivate()`。
     */
    internal fun resetForGraphLifecycle() {
        // This gives deactivate then activate in one frame; it also sets the flag, which blocks
        // accumulateUpdateContribution from firing a second activation.
        onDeactivate()
        activateForGraphLifecycle()
    }

    protected fun emitCommand(context: UpdateContext, command: GraphCommand) {
        context.commandSink.emit(command)
    }

    protected fun <T> readMemory(context: UpdateContext, key: String): T? {
        // Memory is keyed by this node's id, so nodes sharing a store do not collide.
        return context.memoryStore.read(id, key)
    }

    protected fun writeMemory(context: UpdateContext, key: String, value: Any?) {
        context.memoryStore.write(id, key, value)
    }

    protected fun traceRuntimeIdentity(
        context: GraphContext? = null,
        updateContext: UpdateContext? = null
    ): String {
        // An explicit GraphContext takes precedence over the one carried by updateContext.
        val resolvedContext = context ?: updateContext?.graphContext
        val entity = resolvedContext?.animatable?.animatable as? Entity
        val level = resolvedContext?.animatable?.animLevel
        val sideLabel = when {
            // The animatable's level decides the side first; the entity's own level is used only
            // when no level is available.
            level != null -> if (level.isClientSide) "client" else "server"
            entity != null -> if (entity.level().isClientSide) "client" else "server"
            else -> "unknown"
        }
        val instanceId = if (::graphInstance.isInitialized) {
            // The identity hash of the bound graph instance, in hex, distinguishes instances
            // sharing one definition.
            Integer.toHexString(System.identityHashCode(graphInstance))
        } else {
            "unbound"
        }
        val graphId = resolvedContext?.graphDefinition?.id
            ?: if (::graphInstance.isInitialized) graphInstance.definition.id else "unknown"
        val physicsTick = updateContext?.physicsTick ?: -1L
        val phaseLabel = resolvedContext?.executionPhase?.name?.lowercase() ?: "unknown"
        // With nothing resolvable, the string reads like "inst=unbound graph=unknown entity=-1
        // side=unknown phase=unknown tick=-1 thread=main".
        return buildString {
            append("inst=").append(instanceId)
            append(" graph=").append(graphId)
            append(" entity=").append(entity?.id ?: -1)
            append(" side=").append(sideLabel)
            append(" phase=").append(phaseLabel)
            append(" tick=").append(physicsTick)
            append(" thread=").append(Thread.currentThread().name)
        }
    }

    protected fun clearMemory(context: UpdateContext) {
        // Every key stored under this node's id is removed in one call.
        context.memoryStore.clearNode(id)
    }

    /**
     * 返回本节点当前活跃的 AnimInstance 实例。
     * 默认空集；播放类节点可 override。
     */
    open fun getAnimInstancesForRootMotion(): Collection<AnimInstance> = emptyList()

    open fun saveDebugState(): Any? = null

    open fun restoreDebugState(state: Any?) {}

    open fun getDebugCustomData(): Map<String, Any?> = emptyMap()

    /**
     * Same coercion as getBooleanParameter, but an exception thrown while resolving the binding
     * returns the default instead of propagating.
     */
    protected fun getBoolParameter(name: String, default: Boolean, context: GraphContext): Boolean {
        return try {
            when (val raw = getParameter(name, context)) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                is String -> raw.equals("true", ignoreCase = true) || raw == "1"
                else -> default
            }
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Any Number is converted to Float, unparsable strings give the default, and resolution
     * exceptions are caught the same way.
     */
    protected fun getFloatParameter(name: String, default: Float, context: GraphContext): Float {
        return try {
            when (val raw = getParameter(name, context)) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull() ?: default
                else -> default
            }
        } catch (e: Exception) {
            default
        }
    }

    protected fun getVec3Parameter(name: String, default: Vec3?, context: GraphContext): Vec3? {
        // An absent value or an unparsable shape both return the default.
        val raw = getParameter(name, context) ?: return default
        return parseVec3(raw) ?: default
    }

    protected fun getVec3ParameterInSpace(
        name: String,
        spaceName: String,
        defaultSpace: SpaceConversion.WarpingVectorMode,
        context: GraphContext
    ): Vec3? {
        // A missing vector returns null before the space parameter is read; the space defaults to
        // defaultSpace when unset or unmatched.
        val localOrComponentDirection = getVec3Parameter(name, null, context) ?: return null
        val sourceSpace = getEnumParameter(spaceName, defaultSpace, context)
        return SpaceConversion.warpingDirectionToComponentSpace(localOrComponentDirection, sourceSpace, context)
    }

    protected inline fun <reified T : Enum<T>> getEnumParameter(name: String, default: T, context: GraphContext): T {
        val raw = getParameter(name, context) ?: return default
        // A value that is already the enum is returned as is. Strings match the constant name
        // ignoring case, then any StringRepresentable serializedName, so "local" would match a
        // constant named LOCAL.
        if (raw is T) {
            return raw
        }
        if (raw !is String) return default
        return enumValues<T>().firstOrNull { it.name.equals(raw, ignoreCase = true) }
            ?: enumValues<T>().firstOrNull { entry ->
                (entry as? StringRepresentable)?.serializedName?.equals(raw, ignoreCase = true) == true
            }
            ?: default
    }

    /**
     * Vector3f components are widened to double; any other type yields null.
     */
    private fun parseVec3(raw: Any): Vec3? = when (raw) {
        is Vec3 -> raw
        is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
        is List<*> -> parseVec3FromList(raw)
        is Map<*, *> -> parseVec3FromMap(raw)
        else -> null
    }

    private fun parseVec3FromList(list: List<*>): Vec3? {
        // Extra elements beyond the third are ignored, and any non-number among the first three
        // yields null.
        if (list.size < 3) return null
        val x = (list[0] as? Number)?.toDouble() ?: return null
        val y = (list[1] as? Number)?.toDouble() ?: return null
        val z = (list[2] as? Number)?.toDouble() ?: return null
        return Vec3(x, y, z)
    }

    private fun parseVec3FromMap(map: Map<*, *>): Vec3? {
        // Only the keys "x", "y" and "z" are read, and each must hold a Number.
        val x = (map["x"] as? Number)?.toDouble() ?: return null
        val y = (map["y"] as? Number)?.toDouble() ?: return null
        val z = (map["z"] as? Number)?.toDouble() ?: return null
        return Vec3(x, y, z)
    }
}
