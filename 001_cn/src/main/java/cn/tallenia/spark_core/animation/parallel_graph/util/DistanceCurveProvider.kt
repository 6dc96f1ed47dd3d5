/*
 * Resolves distance curves for an animation set, keyed by animation name and curve type, and
 * caches both successes and failures. The companion bakes linear and angular curves for every
 * animation of every given model into caches shared by all providers. Each instance adds its own
 * cache in front of that. getCurve checks, in order: the local cache, the local failure set, the
 * shared baked curves, the JSON config, and finally runtime extraction. Both paths pick the root
 * bone through resolveDistanceCurveRootBoneName at the bottom of the file.
 */
package cn.tallenia.spark_core.animation.parallel_graph.util

import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurve
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurveType
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceSample
import com.google.gson.JsonObject
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * 距离曲线统一获取提供者
 *
 * 使用优先级：
 * 1. 本地缓存
 * 2. 全局预烘焙缓存的曲线（preBakeAll 后可用）
 * 3. JSON 配置中预定义的曲线
 * 4. 运行时从动画自动提取
 */
class DistanceCurveProvider(
    val animationSet: OAnimationSet,
    private val jsonConfig: JsonObject? = null,
    val modelIndex: ModelIndex? = null
) {
    
    private val logger = LoggerFactory.getLogger(DistanceCurveProvider::class.java)
    /**
     * Local cache keyed "animationName:TYPE", with ":resolvedBone" appended when a non-default
     * root bone was requested; it also holds copies of shared baked curves.
     */
    private val cache = ConcurrentHashMap<String, DistanceCurve>()
    /**
     * Keys whose lookup already failed; getCurve returns null for them without retrying until
     * clearCache or registerCurve removes the key.
     */
    private val failedExtractions = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * getCurve compares the requested bone against this value to choose the default path and the
     * shorter cache key, while resolveDistanceCurveRootBoneName compares against the literal
     * "root".
     */
    var defaultRootBoneName: String = "root"

    /**
     * Used only by runtime extraction; baked curves use preBakeSampleRate instead.
     */
    var defaultSampleRate: Float = 30f
    
    companion object {
        private val globalLogger = LoggerFactory.getLogger(DistanceCurveProvider::class.java)
        /**
         * Shared by every provider instance; keys are "type:location:animation:TYPE" built by
         * buildGlobalCacheKey.
         */
        private val globalPrebakedCache = ConcurrentHashMap<String, DistanceCurve>()
        private val globalFailedExtractions = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        
        /**
         * 是否启用自动预烘焙
         */
        var autoPreBakeEnabled: Boolean = true
        
        /**
         * 预烘焙采样率
         */
        var preBakeSampleRate: Float = 30f
        
        /**
         * 预烘焙根骨骼
         */
        var preBakeRootBoneName: String = "root"
        
        /**
         * 从 JSON 配置创建提供者
         */
        fun fromJson(animationSet: OAnimationSet, json: JsonObject): DistanceCurveProvider {
            return DistanceCurveProvider(animationSet, json)
        }
        
        /**
         * 创建仅使用运行时提取的提供者
         */
        fun create(animationSet: OAnimationSet): DistanceCurveProvider {
            return DistanceCurveProvider(animationSet)
        }
        
        /**
         * 预烘焙所有动画的距离曲线
         *
         * @param animationSets 所有已加载的模型动画集（ModelIndex -> OAnimationSet）
         */
        fun preBakeAll(animationSets: Map<ModelIndex, OAnimationSet>) {
            // When disabled, this returns before the clear below, so any earlier baked results
            // stay in place.
            if (!autoPreBakeEnabled) {
                globalLogger.debug("自动预烘焙已禁用")
                return
            }


            // Rebuilds from scratch: models missing from the new map lose their entries. Local
            // caches in existing providers keep the copies they already took.
            globalPrebakedCache.clear()
            globalFailedExtractions.clear()

            var successCount = 0
            var failedCount = 0

            // Each animation yields two attempts, so 2 models with 3 animations each give
            // successCount + failedCount = 12.
            for ((modelIndex, animSet) in animationSets) {
                val modelOrigin = OModel.getOrEmpty(modelIndex)
                for ((animName, animation) in animSet.animations) {
                    val resolvedRootBoneName = resolvePreBakeRootBoneName(modelOrigin, animation, preBakeRootBoneName)
                    // 预烘焙线性移动曲线
                    val linearKey = buildGlobalCacheKey(modelIndex, animName, DistanceCurveType.LINEAR_TRANSLATION)
                    // A null result and a thrown exception are both recorded as failures; the
                    // exception is neither logged nor rethrown.
                    try {
                        val linearCurve = DistanceCurveExtractor.extractLinear(
                            animation = animation,
                            animationName = animName,
                            rootBoneName = resolvedRootBoneName,
                            sampleRate = preBakeSampleRate,
                            model = modelOrigin
                        )
                        if (linearCurve != null) {
                            globalPrebakedCache[linearKey] = linearCurve
                            successCount++
                        } else {
                            globalFailedExtractions.add(linearKey)
                            failedCount++
                        }
                    } catch (e: Exception) {
                        globalFailedExtractions.add(linearKey)
                        failedCount++
                    }
                    // 预烘焙角速度曲线
                    val angularKey = buildGlobalCacheKey(modelIndex, animName, DistanceCurveType.ANGULAR_ROTATION)
                    try {
                        val angularCurve = DistanceCurveExtractor.extractAngular(
                            animation = animation,
                            animationName = animName,
                            rootBoneName = resolvedRootBoneName,
                            sampleRate = preBakeSampleRate,
                            model = modelOrigin
                        )
                        if (angularCurve != null) {
                            globalPrebakedCache[angularKey] = angularCurve
                            successCount++
                        } else {
                            globalFailedExtractions.add(angularKey)
                            failedCount++
                        }
                    } catch (e: Exception) {
                        globalFailedExtractions.add(angularKey)
                        failedCount++
                    }
                }
            }



            // The second count (labelled as skipped) is the number of failed attempts.
            globalLogger.info("DistanceCurve 预烘焙完成: 成功=$successCount, 跳过=$failedCount")
        }

        private fun resolvePreBakeRootBoneName(
            modelOrigin: OModel,
            animation: cn.tallenia.spark_core.animation.anim.origin.OAnimation,
            rootBoneName: String
        ): String {
            return resolveDistanceCurveRootBoneName(modelOrigin, animation, rootBoneName)
        }
        
        /**
         * 获取预烘焙的曲线（如果存在）
         */
        fun getPrebakedCurve(
            modelIndex: ModelIndex?,
            animationName: String,
            type: DistanceCurveType
        ): DistanceCurve? {
            // Without a model index there is no key to build, so no baked curve is available.
            if (modelIndex == null) return null
            val key = buildGlobalCacheKey(modelIndex, animationName, type)
            return globalPrebakedCache[key]
        }
        
        /**
         * 检查预烘焙是否已标记失败
         */
        fun isPrebakedFailed(modelIndex: ModelIndex?, animationName: String, type: DistanceCurveType): Boolean {
            // getCurve checks modelIndex first, so this null branch is not reached from there.
            if (modelIndex == null) return true  // 无 modelIndex 视为失败
            val key = buildGlobalCacheKey(modelIndex, animationName, type)
            return globalFailedExtractions.contains(key)
        }
        
        private fun buildGlobalCacheKey(modelIndex: ModelIndex, animationName: String, type: DistanceCurveType): String {
            // For example, animation "walk" with LINEAR_TRANSLATION gives
            // "<type>:<location>:walk:LINEAR_TRANSLATION".
            return "${modelIndex.type}:${modelIndex.location}:$animationName:${type.name}"
        }
        
        /**
         * 清空全局预烘焙缓存
         */
        fun clearGlobalCache() {
            // Affects only the shared caches; each provider's local cache and failure set remain
            // until its clearCache.
            globalPrebakedCache.clear()
            globalFailedExtractions.clear()
        }
    }
    
    /**
     * 获取距离曲线
     *
     * 优先级：
     * 1. 本地缓存（之前获取过的）
     * 2. 全局预烘焙缓存（需要 modelIndex）
     * 3. JSON 配置
     * 4. 运行时提取
     *
     * @param animationName 动画名称
     * @param type 曲线类型
     * @param rootBoneName 根骨骼名称
     * @return 距离曲线，如果无法获取则返回 null
     */
    fun getCurve(
        animationName: String,
        type: DistanceCurveType,
        rootBoneName: String = defaultRootBoneName
    ): DistanceCurve? {
        // The bone is resolved before the cache lookup because the resolved name becomes part of
        // the key for explicit bones.
        val resolvedRootBoneName = resolveRootBoneName(animationName, rootBoneName)
        // The local key holds animation name and type; an explicit root bone is appended so curves
        // cached for different bones stay apart.
        val usesDefaultBone = rootBoneName == defaultRootBoneName
        val cacheKey = if (usesDefaultBone) buildCacheKey(animationName, type) else "${buildCacheKey(animationName, type)}:$resolvedRootBoneName"
        
        // 1. 检查本地缓存
        cache[cacheKey]?.let { return it }
        
        // 2. 如果之前失败过，不再重试
        if (cacheKey in failedExtractions) {
            return null
        }
        
        // 3. 优先从全局预烘焙缓存读取
        val prebaked = if (usesDefaultBone) getPrebakedCurve(modelIndex, animationName, type) else null
        if (prebaked != null) {
            cache[cacheKey] = prebaked
            logger.debug("从全局预烘焙缓存获取距离曲线: $cacheKey")
            return prebaked
        }
        
        // 4. 检查预烘焙是否已标记失败（无 modelIndex 时没有预烘焙可查）
        if (usesDefaultBone && modelIndex != null && isPrebakedFailed(modelIndex, animationName, type)) {
            loadFromJsonConfig(animationName, type)?.let {
                cache[cacheKey] = it
                logger.debug("从 JSON 配置加载距离曲线: $cacheKey")
                return it
            }
            failedExtractions.add(cacheKey)
            logger.debug("全局预烘焙已标记失败，跳过: $cacheKey")
            return null
        }
        
        // 5. 尝试从 JSON 配置加载（降级方案）
        loadFromJsonConfig(animationName, type)?.let {
            cache[cacheKey] = it
            logger.debug("从 JSON 配置加载距离曲线: $cacheKey")
            return it
        }
        
        // 6. 尝试运行时提取（最后手段）
        extractFromAnimation(animationName, type, resolvedRootBoneName)?.let {
            cache[cacheKey] = it
            logger.debug("运行时自动提取距离曲线: $cacheKey, totalDistance=${it.totalDistance}")
            return it
        }
        
        // 7. 都失败了，标记
        failedExtractions.add(cacheKey)
        logger.debug("无法获取距离曲线: $cacheKey")
        return null
    }
    
    /**
     * 预加载动画的距离曲线
     */
    fun preload(animationNames: List<String>, type: DistanceCurveType) {
        // Results are discarded; the only effect is filling the local cache and failure set.
        animationNames.forEach { animName ->
            getCurve(animName, type)
        }
    }
    
    /**
     * 注册预计算的距离曲线
     */
    fun registerCurve(animationName: String, curve: DistanceCurve) {
        // The key has no bone suffix, so a registered curve serves only default-bone lookups. It
        // also replaces any earlier failure mark for that key.
        val cacheKey = buildCacheKey(animationName, curve.type)
        cache[cacheKey] = curve
        failedExtractions.remove(cacheKey)
    }
    
    /**
     * 清空缓存
     */
    fun clearCache() {
        cache.clear()
        failedExtractions.clear()
    }
    
    /**
     * 获取动画的平均速度
     */
    fun getAnimatedSpeed(animationName: String): Float? {
        // Null when no linear curve can be obtained by any step of getCurve.
        val curve = getCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)
        return curve?.getAverageSpeed()
    }
    
    private fun buildCacheKey(animationName: String, type: DistanceCurveType): String {
        return "$animationName:${type.name}"
    }

    private fun resolveRootBoneName(animationName: String, rootBoneName: String): String {
        if (rootBoneName != defaultRootBoneName) {
            // An explicit name is matched against the model when one is available; otherwise it is
            // returned unchanged.
            return modelIndex?.let { OModel.getOrEmpty(it) }?.findBoneName(rootBoneName) ?: rootBoneName
        }

        // The default name needs both a model and the named animation; if either is missing, the
        // name is returned as given.
        val modelOrigin = modelIndex?.let { OModel.getOrEmpty(it) } ?: return rootBoneName
        val animation = animationSet.getAnimation(animationName) ?: return rootBoneName
        return resolveDistanceCurveRootBoneName(modelOrigin, animation, rootBoneName)
    }
    
    /**
     * 从 JSON 配置加载距离曲线
     * 
     * JSON 格式:
     * {
     *   "animation_distance_curves": {
     *     "动画名称": {
     *       "type": "<曲线类型>",
     *       "samples": [
     *         {"time": 0.0, "distance": 0.0},
     *         {"time": 0.1, "distance": 0.05},
     *         ...
     *       ]
     *     }
     *   }
     * }
     */
    private fun loadFromJsonConfig(animationName: String, type: DistanceCurveType): DistanceCurve? {
        val config = jsonConfig ?: return null
        
        try {
            // A missing member yields null. A member of the wrong JSON type throws, which the
            // catch below turns into a null result.
            val curvesNode = config.getAsJsonObject("animation_distance_curves") ?: return null
            val animConfig = curvesNode.getAsJsonObject(animationName) ?: return null
            
            val configType = animConfig["type"]?.asString ?: return null
            val parsedType = DistanceCurveType.fromString(configType)
            // Each animation entry declares a single type, so asking for the other type returns
            // null.
            if (parsedType != type) return null
            
            val samplesArray = animConfig.getAsJsonArray("samples") ?: return null
            // Samples missing "time" or "distance" are dropped; an element that is not an object
            // throws and fails the whole entry.
            val samples = samplesArray.mapNotNull { element ->
                val obj = element.asJsonObject
                val time = obj["time"]?.asFloat ?: return@mapNotNull null
                val distance = obj["distance"]?.asFloat ?: return@mapNotNull null
                DistanceSample(time, distance)
            }
            
            // An entry whose samples were all dropped counts as absent, letting getCurve fall
            // through to runtime extraction.
            if (samples.isEmpty()) return null
            
            return DistanceCurve.fromSamples(type, samples)
            
        } catch (e: Exception) {
            logger.warn("解析 JSON 距离曲线配置失败: $animationName", e)
            return null
        }
    }
    
    /**
     * 从动画自动提取距离曲线
     * 这是运行时的最后手段
     */
    private fun extractFromAnimation(
        animationName: String,
        type: DistanceCurveType,
        rootBoneName: String
    ): DistanceCurve? {
        val animation = animationSet.getAnimation(animationName)
        if (animation == null) {
            logger.debug("动画 '$animationName' 不存在于 AnimationSet")
            return null
        }
        
        // Null when the provider has no model index; the extractor then receives no model.
        val modelOrigin = modelIndex?.let { OModel.getOrEmpty(it) }
        return try {
            // The when covers both curve types and has no else branch, so adding a new type will
            // fail compilation until it is handled here.
            when (type) {
                DistanceCurveType.LINEAR_TRANSLATION -> {
                    DistanceCurveExtractor.extractLinear(
                        animation = animation,
                        animationName = animationName,
                        rootBoneName = rootBoneName,
                        sampleRate = defaultSampleRate,
                        model = modelOrigin
                    )
                }
                DistanceCurveType.ANGULAR_ROTATION -> {
                    DistanceCurveExtractor.extractAngular(
                        animation = animation,
                        animationName = animationName,
                        rootBoneName = rootBoneName,
                        sampleRate = defaultSampleRate,
                        model = modelOrigin
                    )
                }
            }
        } catch (e: Exception) {
            // An extraction exception is logged and becomes null, which getCurve then records in
            // the failure set.
            logger.warn("提取距离曲线失败: $animationName", e)
            null
        }
    }
}

/**
 * Shared by baking and per-instance lookups so both choose the same bone for a default request.
 */
private fun resolveDistanceCurveRootBoneName(
    modelOrigin: OModel,
    animation: OAnimation,
    rootBoneName: String
): String {
    // Any other requested name is matched against the model and kept as given if the model has no
    // match.
    if (rootBoneName != "root") {
        return modelOrigin.findBoneName(rootBoneName) ?: rootBoneName
    }

    val motionRootBoneName = modelOrigin.findBoneName("motion_root")
    val rotationRootBoneName = modelOrigin.findBoneName("rotation_root")
    // motion_root is chosen only when the model also has rotation_root and the animation actually
    // animates motion_root.
    if (motionRootBoneName != null && rotationRootBoneName != null && motionRootBoneName in animation.bones.keys) {
        return motionRootBoneName
    }

    // Next candidate: a rootMotion bone, used only if the animation has a track for it.
    val animatedRootMotionBoneName = modelOrigin.findBoneName("rootMotion")
    if (animatedRootMotionBoneName != null && animatedRootMotionBoneName in animation.bones.keys) {
        return animatedRootMotionBoneName
    }

    // Last fallback: the model's match for "root", else an animation bone equal to it ignoring
    // case, else "root" itself. For example, a model with no such bone and animation bones
    // {"Root", "spine"} gives "Root".
    return modelOrigin.findBoneName(rootBoneName)
        ?: animation.bones.keys.firstOrNull { it.equals(rootBoneName, ignoreCase = true) }
        ?: rootBoneName
}
