/*
 * Attaches an instrumentation agent to the running JVM and injects ByteBuddy Advice into methods
 * whose class and method names match wildcard patterns, so that each call can be recorded through
 * TaintRecorder. initialize must succeed before startTrace can run. startTrace parses the optional
 * condition and stops any running session. It then installs an AgentBuilder transformer for
 * classes loaded later, and redefines already-loaded matching classes while keeping their original
 * bytes. stopTrace writes those bytes back, removes the transformer and stops the recorder, and
 * onTick ends a session once its duration has passed. Only one session lives in activeSession at a
 * time; getInstances uses reflection to find live entity objects on the client or server thread.
 */
package cn.tallenia.spark_core.debug.taint

import java.lang.instrument.ClassDefinition
import java.lang.instrument.Instrumentation
import java.lang.reflect.Method
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import net.bytebuddy.ByteBuddy
import net.bytebuddy.agent.ByteBuddyAgent
import net.bytebuddy.agent.builder.AgentBuilder
import net.bytebuddy.agent.builder.ResettableClassFileTransformer
import net.bytebuddy.asm.Advice
import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.description.type.TypeDescription
import net.bytebuddy.dynamic.ClassFileLocator
import net.bytebuddy.dynamic.DynamicType
import net.bytebuddy.matcher.ElementMatcher
import net.bytebuddy.utility.JavaModule
import net.neoforged.neoforge.server.ServerLifecycleHooks

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Taint Agent —— 运行时 bytecode mutation 入口。
 *
 * 通过 ByteBuddyAgent 动态附加 instrumentation，利用 Advice 在目标方法前后注入探针，
 * 采集调用事件。已加载类通过 redefineClasses 注入，之后新加载的类通过
 * ByteBuddy 的 AgentBuilder transformer 注入。
 */
@OptIn(ExperimentalWildcardEngine::class)
object TaintAgent {

    private val logger: Logger = LoggerFactory.getLogger(TaintAgent::class.java)

    /**
     * Null until initialize succeeds; startTrace and stopTrace return a failure result while it is
     * null.
     */
    private var instrumentation: Instrumentation? = null
    /**
     * Becomes true only after ByteBuddyAgent.install returns, so a failed initialize leaves it
     * false and a later call tries again.
     */
    private var initialized = false

    /**
     * Holds the single running session, or null when nothing is traced; startTrace stops the
     * previous session before publishing a new one.
     */
    private val activeSession = AtomicReference<TaintTraceSession?>(null)
    /**
     * Keyed by traceId and kept after a session stops, so getReport can still fill in patterns and
     * condition; nothing in this object removes entries.
     */
    private val traceHistory = ConcurrentHashMap<String, TraceMeta>()
    /**
     * RETAIN_CLASS_REFERENCE lets the frames captured by captureStackTrace keep their declaring
     * class.
     */
    private val stackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
    /**
     * -1 means onTick has not yet seen a tick; normalizeStartTick uses the latest value to correct
     * the tick a caller passes.
     */
    private val lastTickSeen = AtomicInteger(-1)

    /**
     * 初始化 Agent，调用 [ByteBuddyAgent.install] 获取 [Instrumentation]。
     * 幂等操作，重复调用返回 true。
     */
    @Synchronized
    fun initialize(): Boolean {
        // Repeat calls return early without attaching again.
        if (initialized) return true
        return try {
            // Attaches an agent to the current JVM; if attaching is impossible this throws, and
            // the catch below turns that into false.
            instrumentation = ByteBuddyAgent.install()
            initialized = true
            logger.info("[TaintAgent] 初始化成功，Instrumentation 已获取")
            true
        } catch (e: Exception) {
            logger.warn("[TaintAgent] 初始化失败: {}", e.message)
            logger.debug("[TaintAgent] 初始化异常", e)
            false
        }
    }

    fun isInitialized(): Boolean = initialized

    /**
     * 开始追踪指定类/方法的 taint 事件。
     *
     * @param classPattern 类名通配符模式
     * @param methodPattern 方法名通配符模式
     * @param condition 条件表达式，传 null 表示不过滤。
     * @param durationTicks 追踪持续 tick 数，0 表示手动停止
     * @param currentTick 当前 tick
     * @return 追踪结果，含 traceId 和匹配类列表
     */
    fun startTrace(
        classPattern: String,
        methodPattern: String,
        condition: String?,
        durationTicks: Int,
        currentTick: Int,
    ): TraceResult {
        if (!initialized) {
            return TraceResult(
                success = false,
                message = "Agent 未初始化"
            )
        }
        val inst = instrumentation ?: return TraceResult(
            success = false,
            message = "Instrumentation 不可用"
        )

        // For example, with currentTick 0 and an earlier onTick of 1500, the session starts at
        // 1500 (see normalizeStartTick).
        val effectiveStartTick = normalizeStartTick(currentTick)

        // 解析条件表达式
        val parsedCondition = ConditionParser.parse(condition)
        // A bad condition returns here, before the running session is stopped, so that session
        // keeps going.
        if (parsedCondition.error != null) {
            return TraceResult(
                success = false,
                message = "条件表达式不支持: ${parsedCondition.error}"
            )
        }

        // 停止已有追踪
        activeSession.get()?.let { stopTrace(it.traceId, reason = "restart") }

        // 构建过滤器
        val traceId = "${classPattern}_${methodPattern}_${System.currentTimeMillis()}"
        // The raw text of each pattern is stored in traceHistory, and its regex drives the
        // ByteBuddy name matcher.
        val classWildcard = WildcardPattern(classPattern)
        val methodWildcard = WildcardPattern(methodPattern)
        // The evaluator is null when no condition was given; recordInvocation then applies no
        // target check.
        val filter = TaintFilter(classWildcard, methodWildcard, parsedCondition.evaluator)

        // 安装 ByteBuddy transformer（用于后续新加载类的常规转换）
        val installedTransformer = installTransformer(inst, filter)
        if (installedTransformer == null) {
            logger.warn("[TaintAgent] 安装 transformer 失败，本次仅尝试对已加载类进行 redefine")
        }

        // Written before any class is patched; a blank condition is stored as null, so getReport
        // treats it as absent.
        traceHistory[traceId] = TraceMeta(
            classPattern = classWildcard.raw,
            methodPattern = methodWildcard.raw,
            condition = condition?.takeIf { it.isNotBlank() },
        )

        // 对已加载的匹配类注入探针
        val loadedClasses = findMatchingClasses(inst, classWildcard)
        // These counters stay at zero when no loaded class matches the class pattern, and are
        // returned as-is in the result.
        val patchedClasses = mutableListOf<PatchedClass>()
        val patchErrors = mutableListOf<String>()
        var modifiableCount = 0
        var unmodifiableCount = 0
        var methodMatchCount = 0
        if (loadedClasses.isNotEmpty()) {
            val retransform = inst.isRetransformClassesSupported
            val redefine = inst.isRedefineClassesSupported
            val modifiable = loadedClasses.filter { inst.isModifiableClass(it) }
            val nonModifiable = loadedClasses.filterNot { inst.isModifiableClass(it) }
            // Counts every loaded class whose name matches, modifiable or not, so methodMatchCount
            // can exceed transformedCount.
            val matchedCount = loadedClasses.count { clazz ->
                hasMatchingMethod(clazz, methodWildcard)
            }

            modifiableCount = modifiable.size
            unmodifiableCount = nonModifiable.size
            methodMatchCount = matchedCount

            logger.info(
                "[TaintAgent] retransformSupported={}, redefineSupported={}, matchedClasses={}, modifiable={}, unmodifiable={}, methodMatches={}/{}",
                retransform,
                redefine,
                loadedClasses.size,
                modifiable.size,
                nonModifiable.size,
                matchedCount,
                loadedClasses.size
            )

            // Loaded classes are patched only through redefineClasses; when it is unsupported they
            // get no probes and only classes loaded later are covered by the transformer.
            if (inst.isRedefineClassesSupported) {
                // Built once and shared by every class in the loop below.
                val methodMatcher = buildByteBuddyMethodMatcher(methodWildcard)
                for (clazz in modifiable) {
                    // Skips classes that have no method with a matching name, so ByteBuddy does
                    // not redefine them.
                    if (!hasMatchingMethod(clazz, methodWildcard)) continue
                    try {
                        val original = redefineWithAdvice(inst, clazz, methodMatcher)
                        if (original != null) {
                            // Saved so that stopTrace can redefine the class back to these bytes.
                            patchedClasses.add(PatchedClass(clazz, original))
                        }
                    } catch (t: Throwable) {
                        // Keeps at most 20 messages; only the first 5 are logged and returned.
                        if (patchErrors.size < 20) {
                            patchErrors.add("${clazz.name}: ${t.javaClass.simpleName}: ${t.message}")
                        }
                        logger.debug("[TaintAgent] redefine 失败: {}", clazz.name, t)
                    }
                }
            } else {
                logger.warn("[TaintAgent] 当前 JVM 不支持 redefineClasses，无法对已加载类注入探针（retransform 在 Mixin 环境下可能不稳定）")
            }
        }

        val topTransformErrors = patchErrors.take(5).toList()
        if (patchErrors.isNotEmpty()) {
            logger.warn("[TaintAgent] redefine 发生 {} 个错误（展示前 {} 个）: {}", patchErrors.size, topTransformErrors.size, topTransformErrors)
        }

        // The session keeps the normalized start tick, the transformer and a copy of the patched
        // list, which are all that stopTrace and onTick need.
        val session = TaintTraceSession(
            traceId = traceId,
            filter = filter,
            startTick = effectiveStartTick,
            durationTicks = durationTicks,
            transformer = installedTransformer?.transformer,
            patchedClasses = patchedClasses.toList(),
        )
        // Once published, recordInvocation starts accepting calls; it also requires
        // TaintRecorder.enabled.
        activeSession.set(session)
        TaintRecorder.startTrace(effectiveStartTick)

        val message = buildString {
            if (loadedClasses.isEmpty()) {
                append("开始追踪 $classPattern.$methodPattern")
                if (installedTransformer != null) append("（当前未命中已加载类，将在加载时生效）")
                else append("（当前未命中已加载类）")
            } else {
                append("开始追踪 $classPattern.$methodPattern，匹配 ${loadedClasses.size} 个类")
            }
        }

        // matchedClasses lists every class whose name matched, including those without a matching
        // method or that could not be modified.
        return TraceResult(
            success = true,
            message = message,
            traceId = traceId,
            matchedClasses = loadedClasses.map { it.name },
            retransformSupported = inst.isRetransformClassesSupported,
            redefineSupported = inst.isRedefineClassesSupported,
            modifiableCount = modifiableCount,
            unmodifiableCount = unmodifiableCount,
            methodMatchCount = methodMatchCount,
            transformedCount = patchedClasses.size,
            transformErrorCount = patchErrors.size,
            transformErrors = topTransformErrors,
        )
    }

    /**
     * 停止指定 traceId 的追踪。
     *
     * @param traceId 传 null 则停止当前唯一活动 trace
     */
    fun stopTrace(traceId: String? = null, reason: String? = null): TraceResult {
        // With no running session this fails even when a traceId is given.
        val session = activeSession.get()
            ?: return TraceResult(
                success = false,
                message = "没有正在运行的追踪"
            )

        // 检查 traceId 匹配
        if (traceId != null && traceId != session.traceId) {
            // A mismatch returns without touching the running session.
            return TraceResult(
                success = false,
                message = "traceId 不匹配"
            )
        }

        val inst = instrumentation
            ?: return TraceResult(
                success = false,
                message = "Instrumentation 不可用"
            )

        // 撤销已 patch 的类（把 Advice 字节码恢复为原始版本）
        for (patched in session.patchedClasses) {
            // Each restore is tried on its own; a failure is only logged at debug level, and that
            // class keeps its advice while the loop continues.
            try {
                inst.redefineClasses(ClassDefinition(patched.clazz, patched.originalBytes))
            } catch (t: Throwable) {
                logger.debug("[TaintAgent] restore redefine 失败: {}", patched.clazz.name, t)
            }
        }

        // 移除 transformer
        session.transformer?.let { transformer ->
            runCatching { inst.removeTransformer(transformer) }
                .onFailure { logger.debug("[TaintAgent] removeTransformer 失败: {}", it.message) }
        }

        // Cleared even when some restores failed, so recordInvocation stops accepting calls from
        // then on.
        activeSession.set(null)
        TaintRecorder.stopTrace()

        // The count comes from whatever TaintRecorder still holds after stopTrace.
        val count = TaintRecorder.getEvents().size
        // For example, reason "duration" adds " (duration)" to the message, and a null reason adds
        // nothing.
        val suffix = reason?.let { " ($it)" } ?: ""
        return TraceResult(
            success = true,
            message = "已停止追踪，收集到 $count 个事件$suffix",
            eventCount = count
        )
    }

    /**
     * Tick 钩子。
     * 检查追踪是否超过 durationTicks，过期则自动停止。
     *
     * @param currentTick 当前 tick
     */
    fun onTick(currentTick: Int) {
        // Negative ticks are ignored entirely, and lastTickSeen is left unchanged.
        if (currentTick < 0) return
        // Stored even when no session is running, so the next startTrace can normalize its start
        // tick against it.
        lastTickSeen.set(currentTick)
        val session = activeSession.get() ?: return
        TaintRecorder.updateTick(currentTick)
        val durationTicks = session.durationTicks
        // Example: with startTick 100 and durationTicks 200, the trace stops at tick 300 because
        // 300 - 100 >= 200; zero or a negative duration never stops on its own.
        if (durationTicks > 0 && currentTick - session.startTick >= durationTicks) {
            stopTrace(session.traceId, reason = "duration")
        }
    }

    /**
     * 导出指定 traceId 的报告（JSON 格式）。
     */
    fun getReport(traceId: String, classPattern: String? = null, methodPattern: String? = null, condition: String? = null): String {
        // For an unknown traceId meta is null, so the fallbacks become "*" for both patterns and
        // null for the condition.
        val meta = traceHistory[traceId]
        // Precedence is a non-blank argument first, then the stored pattern, then "*".
        val resolvedClass = classPattern?.takeIf { it.isNotBlank() } ?: meta?.classPattern ?: "*"
        val resolvedMethod = methodPattern?.takeIf { it.isNotBlank() } ?: meta?.methodPattern ?: "*"
        val resolvedCondition = condition?.takeIf { it.isNotBlank() } ?: meta?.condition
        return TaintReporter.exportJson(traceId, resolvedClass, resolvedMethod, resolvedCondition)
    }

    /**
     * 获取指定类的实例列表（用于运行后找到 target）。
     *
     * 通过类型名在已加载的实体对象里遍历定位。
     */
    fun getInstances(className: String, limit: Int = 10): List<InstanceInfo> {
        // For example, 0 becomes 1 and 500 becomes 200.
        val limitClamped = limit.coerceIn(1, 200)

        // 先从客户端实体遍历，不足时再从服务端遍历
        val instances = collectEntityInstances(className, limitClamped)
        return instances
    }

    internal fun recordInvocation(
        target: Any?,
        className: String,
        methodName: String,
        method: Method?,
        args: Array<Any?>,
        returnValue: Any?,
    ) {
        // Calls that arrive while no session is active are dropped here.
        val session = activeSession.get() ?: return
        if (!TaintRecorder.enabled) return

        // The check uses the className passed in, not the runtime class of target.
        if (!session.filter.matchesClassAndMethod(className, methodName)) return
        val condition = session.filter.condition
        if (condition != null) {
            // When a condition is set, static calls (null target) are never recorded.
            if (target == null) return
            if (!condition.matches(target)) return
        }

        // The runtime class of the target is preferred; static calls fall back to the declared
        // className.
        val targetType = target?.javaClass?.name ?: className
        // Gives "0x" plus the identity hash in hex, or "static:" plus the class name when there is
        // no target.
        val targetIdentity = if (target != null) "0x${Integer.toHexString(System.identityHashCode(target))}" else "static:$className"
        val targetDomainIdentity = inferTargetIdentity(target)
        val descriptor = describeMethod(method, className, methodName)
        // The previous value is never known at this point, so oldValue is always recorded as null.
        val beforeValue = null
        // The return value wins; when it is null (a void call or a null result) the first argument
        // is used, e.g. args [5.0] gives 5.0, and an empty args array gives null.
        val afterValue = returnValue ?: args.firstOrNull()
        // Captured on the calling thread, so the frames show how the traced method was reached.
        val stackTrace = captureStackTrace()

        // Every event is tagged TickPhase.TICK.
        TaintRecorder.record(
            targetHash = targetIdentity,
            targetType = targetType,
            targetIdentity = targetDomainIdentity,
            methodName = methodName,
            methodDescriptor = descriptor,
            oldValue = beforeValue,
            newValue = afterValue,
            args = args,
            stackTrace = stackTrace,
            tickPhase = TickPhase.TICK,
        )
    }

    /**
     * nameMatches checks the whole method name against the regex from WildcardPattern. Abstract
     * and native methods have no bytecode body for Advice to wrap, and synthetic methods are left
     * out as well.
     */
    private fun buildByteBuddyMethodMatcher(pattern: WildcardPattern): net.bytebuddy.matcher.ElementMatcher.Junction<MethodDescription> {
        val methodRegex = pattern.regex.pattern
        return net.bytebuddy.matcher.ElementMatchers.isMethod<MethodDescription>()
            .and(net.bytebuddy.matcher.ElementMatchers.nameMatches<MethodDescription>(methodRegex))
            .and(net.bytebuddy.matcher.ElementMatchers.not(net.bytebuddy.matcher.ElementMatchers.isAbstract<MethodDescription>()))
            .and(net.bytebuddy.matcher.ElementMatchers.not(net.bytebuddy.matcher.ElementMatchers.isNative<MethodDescription>()))
            .and(net.bytebuddy.matcher.ElementMatchers.not(net.bytebuddy.matcher.ElementMatchers.isSynthetic<MethodDescription>()))
    }

    /**
     * A null class loader means the class came from the bootstrap loader, which needs its own
     * locator.
     */
    private fun classFileLocatorFor(clazz: Class<*>): ClassFileLocator {
        val cl = clazz.classLoader
        return if (cl != null) ClassFileLocator.ForClassLoader.of(cl) else ClassFileLocator.ForClassLoader.ofBootLoader()
    }

    private fun redefineWithAdvice(
        inst: Instrumentation,
        clazz: Class<*>,
        methodMatcher: net.bytebuddy.matcher.ElementMatcher.Junction<MethodDescription>,
    ): ByteArray? {
        // use closes the locator once the class bytes have been read and rebuilt.
        classFileLocatorFor(clazz).use { locator ->
            val resolution = locator.locate(clazz.name)
            // These are the class-file bytes that the locator finds through the loader, read
            // before redefinition; they are what stopTrace writes back.
            val original = resolution.resolve()
            // Rebuilds the class from the same locator and wraps each method chosen by
            // methodMatcher with TaintAdvice.
            val bytes = ByteBuddy()
                .redefine(clazz, locator)
                .visit(Advice.to(TaintAdvice::class.java).on(methodMatcher))
                .make()
                .bytes
            // Takes effect immediately; anything it throws goes up to the catch in startTrace's
            // loop.
            inst.redefineClasses(ClassDefinition(clazz, bytes))
            return original
        }
    }

    private fun installTransformer(inst: Instrumentation, filter: TaintFilter): InstalledTransformer? {
        // Filled by the listener; this object only stores it in the returned holder and never
        // reads it back.
        val diagnostics = TransformDiagnostics()

        // Tests the class pattern against each candidate type name as it is loaded.
        val typeMatcher = ElementMatcher<TypeDescription> { td -> filter.classPattern.matchesClassName(td.name) }
        val methodMatcher: ElementMatcher.Junction<MethodDescription> = buildByteBuddyMethodMatcher(filter.methodPattern)
        // Mirrors the name exclusions in findMatchingClasses, so the agent's own classes,
        // ByteBuddy and JDK packages are never instrumented.
        val ignoreMatcher: ElementMatcher.Junction<TypeDescription> = net.bytebuddy.matcher.ElementMatchers.nameStartsWith<TypeDescription>("net.bytebuddy.")
            .or(net.bytebuddy.matcher.ElementMatchers.nameStartsWith<TypeDescription>("cn.tallenia.spark_core.debug.taint"))
            .or(net.bytebuddy.matcher.ElementMatchers.nameStartsWith<TypeDescription>("java."))
            .or(net.bytebuddy.matcher.ElementMatchers.nameStartsWith<TypeDescription>("sun."))
            .or(net.bytebuddy.matcher.ElementMatchers.nameStartsWith<TypeDescription>("jdk."))

        // Records the name of each transformed type and up to 20 failure messages; every failure
        // is also logged at warn level.
        val listener = object : AgentBuilder.Listener.Adapter() {
            override fun onTransformation(
                typeDescription: TypeDescription,
                classLoader: ClassLoader?,
                module: JavaModule?,
                loaded: Boolean,
                dynamicType: DynamicType
            ) {
                diagnostics.transformedTypeNames.add(typeDescription.name)
                logger.debug("[TaintAgent] 已转换类: {}", typeDescription.name)
            }

            override fun onError(
                typeName: String,
                classLoader: ClassLoader?,
                module: JavaModule?,
                loaded: Boolean,
                throwable: Throwable
            ) {
                if (diagnostics.errors.size < 20) {
                    diagnostics.errors.add("$typeName: ${throwable.javaClass.simpleName}: ${throwable.message}")
                }
                logger.warn("[TaintAgent] 类转换失败: {}", typeName, throwable)
            }
        }

        // disableClassFormatChanges keeps the class shape fixed, and RedefinitionStrategy.DISABLED
        // leaves already-loaded classes to redefineWithAdvice. Requiring a null
        // classBeingRedefined limits this transformer to first-time loads, so the redefineClasses
        // calls in startTrace and stopTrace are not transformed by it again.
        val installed = AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(AgentBuilder.TypeStrategy.Default.REDEFINE)
            .with(AgentBuilder.RedefinitionStrategy.DISABLED)
            .with(listener)
            .ignore(ignoreMatcher)
            .type(AgentBuilder.RawMatcher { td, _, _, classBeingRedefined, _ -> classBeingRedefined == null && typeMatcher.matches(td) })
            .transform { builder: DynamicType.Builder<*>, _: TypeDescription, _: ClassLoader?, _: JavaModule?, _: java.security.ProtectionDomain? ->
                builder.visit(Advice.to(TaintAdvice::class.java).on(methodMatcher))
            }
            .installOn(inst)

        return InstalledTransformer(installed, diagnostics)
    }

    /**
     * Scans every loaded class; the agent's own package, ByteBuddy and JDK packages are excluded
     * before the pattern is applied.
     */
    private fun findMatchingClasses(inst: Instrumentation, pattern: WildcardPattern): List<Class<*>> {
        return inst.allLoadedClasses.filter { clazz ->
            val className = clazz.name
            if (className.startsWith("cn.tallenia.spark_core.debug.taint")) return@filter false
            if (className.startsWith("net.bytebuddy")) return@filter false
            if (className.startsWith("java.") || className.startsWith("sun.") || className.startsWith("jdk.")) return@filter false
            pattern.matchesClassName(className)
        }
    }

    private fun resolveLoadedClass(inst: Instrumentation?, className: String): Class<*>? {
        if (inst == null) return null
        return inst.allLoadedClasses.firstOrNull { it.name == className }
    }

    /**
     * The client is searched first; the server is searched only while fewer than limit instances
     * have been found.
     */
    private fun collectEntityInstances(targetClassName: String, limit: Int): List<InstanceInfo> {
        val result = ArrayList<InstanceInfo>(limit)

        val mc = getMinecraftInstanceOrNull()
        if (mc != null) {
            // 在客户端主线程上读取 level 中的实体
            runOnLoop(mc, 1000L) {
                // Reads the client's current level through a field of that name; when it is null
                // (no world loaded) nothing is collected from the client.
                val level = tryReadField(mc, "level")
                if (level != null) {
                    collectEntitiesFromLevel(level, targetClassName, limit, result)
                }
            }
        }

        // A full result from the client skips the server search.
        if (result.size >= limit) return result.take(limit)

        // 兜底：从服务端遍历
        val server = runCatching { ServerLifecycleHooks.getCurrentServer() }.getOrNull()
        // getCurrentServer is wrapped in runCatching, so a failure is treated like having no
        // server.
        if (server != null) {
            runOnLoop(server, 1000L) {
                // Every level the server returns is searched in turn until the shared list reaches
                // limit.
                val levels = tryInvoke(server, "getAllLevels") as? Iterable<*>
                levels?.forEach { lvl: Any? ->
                    if (lvl != null) collectEntitiesFromLevel(lvl, targetClassName, limit, result)
                }
            }
        }

        // take(limit) trims any overshoot from the loops that append to result.
        return result.take(limit)
    }

    private fun collectEntitiesFromLevel(
        level: Any,
        targetClassName: String,
        limit: Int,
        out: MutableList<InstanceInfo>
    ) {
        // Returns at once when an earlier level already filled the list.
        if (out.size >= limit) return

        // level.entitiesForRendering() or level.getEntities().getAll()
        val iterable = (tryInvoke(level, "entitiesForRendering") as? Iterable<*>)
            ?: run {
                // Fallback path when entitiesForRendering is missing or does not return an
                // Iterable; if this also fails the level is skipped.
                val getEntities = tryInvoke(level, "getEntities")
                val allObj = getEntities?.let { tryInvoke(it, "getAll") }
                allObj as? Iterable<*>
            }
            ?: return

        for (obj in iterable) {
            if (obj == null) continue
            val clazz = obj.javaClass
            // Matches on the exact class, any superclass or any interface name, so a base type
            // name finds all its subclasses.
            if (!matchesTypeName(clazz, targetClassName)) continue

            // The identity hash is what recordInvocation writes as targetHash; the hashCode value
            // can differ when the class overrides it.
            val identityHash = "0x${Integer.toHexString(System.identityHashCode(obj))}"
            val javaHash = "0x${Integer.toHexString(obj.hashCode())}"
            // Gives the loader's class name plus its identity hash, or "bootstrap" for a null
            // loader, so same-named classes from different loaders can be told apart.
            val classLoaderId = clazz.classLoader?.let { "${it.javaClass.name}@0x${Integer.toHexString(System.identityHashCode(it))}" } ?: "bootstrap"
            out.add(
                InstanceInfo(
                    identityHash,
                    javaHash,
                    clazz.name,
                    obj.toString(),
                    inferTargetIdentity(obj),
                    classLoaderId,
                )
            )
            // Stops as soon as the shared limit is reached, even partway through a level.
            if (out.size >= limit) return
        }
    }

    private fun matchesTypeName(clazz: Class<*>, targetName: String): Boolean {
        if (clazz.name == targetName) return true

        val visited = HashSet<Class<*>>()
        val deque = ArrayDeque<Class<*>>()
        deque.add(clazz)
        while (deque.isNotEmpty()) {
            val cur = deque.removeFirst()
            // Interfaces reachable along several paths are checked only once.
            if (!visited.add(cur)) continue
            if (cur.name == targetName) return true
            for (itf in cur.interfaces) {
                deque.addLast(itf)
            }
            val superClass = cur.superclass
            if (superClass != null) {
                deque.addLast(superClass)
            }
        }
        return false
    }

    /**
     * Loaded classes are searched first, because several classes may carry this name under
     * different loaders; the first whose getInstance returns non-null wins.
     */
    private fun getMinecraftInstanceOrNull(): Any? {
        // 优先使用 Instrumentation 已加载类
        try {
            val inst = instrumentation ?: return null
            val loaded = inst.allLoadedClasses.filter { it.name == "net.minecraft.client.Minecraft" }
            for (c in loaded) {
                try {
                    val instance = c.getMethod("getInstance").invoke(null)
                    if (instance != null) return instance
                } catch (_: Exception) {
                    // try next
                }
            }
        } catch (_: Exception) {
            // fall back to class loading
        }

        // When no loaded copy gives an instance, class loading is tried as a fallback; on a server
        // without the client class both paths end in null.
        val mcClass = tryLoadClass("net.minecraft.client.Minecraft") ?: return null
        return runCatching { mcClass.getMethod("getInstance").invoke(null) }.getOrNull()
    }

    /**
     * The loaders are tried in the order context, own, system, with nulls and duplicates removed;
     * false means the lookup does not run static initializers.
     */
    private fun tryLoadClass(className: String): Class<*>? {
        val loaders = listOf(
            Thread.currentThread().contextClassLoader,
            TaintAgent::class.java.classLoader,
            ClassLoader.getSystemClassLoader(),
        ).filterNotNull().distinct()
        for (loader in loaders) {
            try {
                return Class.forName(className, false, loader)
            } catch (_: Exception) {
                // try next
            }
        }
        return try {
            Class.forName(className)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Best-effort: run an action on the given "loop" (Minecraft / dedicated server).
     */
    private fun <T> runOnLoop(loop: Any, timeoutMs: Long, action: () -> T) {
        // The thread check is found by reflection; any failure counts as not on the loop thread.
        val isSameThread = try {
            val m = loop.javaClass.methods.firstOrNull { it.name == "isSameThread" && it.parameterCount == 0 }
            (m?.invoke(loop) as? Boolean) == true
        } catch (_: Exception) {
            false
        }

        // Runs inline on the loop's own thread, because scheduling the action and then blocking
        // would wait on itself until the timeout.
        if (isSameThread) {
            try {
                action()
            } catch (e: Exception) {
                logger.debug("[TaintAgent] runOnLoop action failed: {}", e.message)
            }
            return
        }

        val future = CompletableFuture<T>()
        val runnable = Runnable {
            try {
                future.complete(action())
            } catch (t: Throwable) {
                future.completeExceptionally(t)
            }
        }

        // The loop's execute(Runnable) is also found by reflection; without it the action never
        // runs.
        val executeMethod = loop.javaClass.methods.firstOrNull { m ->
            m.name == "execute" &&
                m.parameterCount == 1 &&
                Runnable::class.java.isAssignableFrom(m.parameterTypes[0])
        }
        if (executeMethod == null) {
            logger.debug("[TaintAgent] runOnLoop missing execute() on {}", loop.javaClass.name)
            return
        }

        try {
            executeMethod.invoke(loop, runnable)
            // Waits at most timeoutMs; a timeout, or an exception thrown by the action, ends up in
            // this catch and is only logged.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            logger.debug("[TaintAgent] runOnLoop schedule failed: {}", e.message)
        }
    }

    /**
     * declaredMethods covers private and protected methods of the class itself, and methods adds
     * inherited public ones.
     */
    private fun hasMatchingMethod(clazz: Class<*>, pattern: WildcardPattern): Boolean {
        return clazz.declaredMethods.any { pattern.matches(it.name) } ||
            clazz.methods.any { pattern.matches(it.name) }
    }

    /**
     * The limit is applied after filtering, so up to 20 frames from outside this package and
     * ByteBuddy are kept.
     */
    private fun captureStackTrace(maxFrames: Int = 20): List<TaintStackFrame> {
        return stackWalker.walk { frames ->
            frames
                .filter { frame ->
                    val className = frame.className
                    !className.startsWith("cn.tallenia.spark_core.debug.taint") &&
                        !className.startsWith("net.bytebuddy.")
                }
                .limit(maxFrames.toLong())
                .map { TaintStackFrame.fromStackFrame(it) }
                .toList()
        }
    }

    /**
     * Precedence is uuid, then id, then name, then toString; e.g. a target whose getId returns 42
     * and has no uuid yields "id=42".
     */
    private fun inferTargetIdentity(target: Any?): String {
        if (target == null) return ""

        // A zero-argument getter is tried before a field of the same name.
        val id = tryInvoke(target, "getId") ?: tryReadField(target, "id")
        val uuid = tryInvoke(target, "getUUID") ?: tryReadField(target, "uuid")
        val name = tryInvoke(target, "getName") ?: tryReadField(target, "name")

        // A name that is not a String is turned into text through its getString method when it has
        // one, otherwise through toString.
        val nameText = when (name) {
            null -> null
            is String -> name
            else -> tryInvoke(name, "getString")?.toString() ?: name.toString()
        }
        return when {
            uuid != null -> "uuid=$uuid"
            id != null -> "id=$id"
            nameText != null -> "name=$nameText"
            else -> target.toString()
        }
    }

    /**
     * Public methods, inherited ones included, are searched before methods declared on the class
     * itself; only zero-argument methods count, and any reflection failure yields null.
     */
    private fun tryInvoke(target: Any, methodName: String): Any? {
        return try {
            val method = (target.javaClass.methods.firstOrNull { it.name == methodName && it.parameterCount == 0 }
                ?: target.javaClass.declaredMethods.firstOrNull { it.name == methodName && it.parameterCount == 0 })
                ?: return null
            method.isAccessible = true
            method.invoke(target)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Public fields are searched before fields declared on the class itself; a failed lookup or
     * access yields null.
     */
    private fun tryReadField(target: Any, fieldName: String): Any? {
        return try {
            val field = (target.javaClass.fields.firstOrNull { it.name == fieldName }
                ?: target.javaClass.declaredFields.firstOrNull { it.name == fieldName })
                ?: return null
            field.isAccessible = true
            field.get(target)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Example: a method bar(int, String) returning void on com.Foo gives
     * "com.Foo.bar(int,java.lang.String):void"; with no Method object it is just "com.Foo.bar".
     */
    private fun describeMethod(method: Method?, className: String, methodName: String): String {
        if (method == null) return "$className.$methodName"
        val params = method.parameterTypes.joinToString(",") { it.typeName }
        val rt = method.returnType.typeName
        return "${method.declaringClass.name}.${method.name}($params):$rt"
    }

    /**
     * Examples with last 1200: currentTick 0 gives 1200; currentTick 5000 differs by 3800 > 2000
     * and gives 1200; currentTick 1300 gives 1300. With last -1, currentTick -5 gives 0.
     */
    private fun normalizeStartTick(currentTick: Int): Int {
        // currentTick 未给出（<= 0）或与最近一次 onTick 记录的 tick 相差过大时，以后者为准
        val last = lastTickSeen.get()
        if (last >= 0) {
            if (currentTick <= 0 && last > 0) return last
            if (currentTick >= 0 && kotlin.math.abs(currentTick - last) > 2000) return last
        }
        return currentTick.coerceAtLeast(0)
    }

    /**
     * Pairs the installed transformer, which stopTrace removes, with the diagnostics its listener
     * fills.
     */
    private data class InstalledTransformer(
        val transformer: ResettableClassFileTransformer,
        val diagnostics: TransformDiagnostics,
    )

    /**
     * Concurrent collections, because the listener can be called from whichever threads are
     * loading classes.
     */
    private data class TransformDiagnostics(
        val transformedTypeNames: MutableSet<String> = ConcurrentHashMap.newKeySet(),
        val errors: MutableList<String> = CopyOnWriteArrayList(),
    )
}
