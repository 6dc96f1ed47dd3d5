/*
 * Drives the Shoulder Surfing camera during a target lock, reaching the mod only through
 * reflection. On lock it records the player's perspective and the mod's offset and decoupling
 * settings, switches to the shoulder view, and eases the shoulder offsets from where the camera
 * was to the lock preset. On release it writes the recorded values back. Two nullable snapshots
 * hold the state: one for the lock and one for a separate workspace perspective session. Callers
 * run applyLockPreset, then step applyLockPresetProgress or applyLockFraming with a progress
 * value, then call restoreLockPreset, optionally waiting while shouldDelayPerspectiveRestore
 * returns true. Config members are found by exact name, then by getter, then by a token match on
 * names, so a read gives null and a write gives false when nothing matches.
 */
package cn.velvatec.npc.compat.shouldersurfing

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.client.camera.TargetLockCameraPreset
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.ModList
import java.util.Locale

// Talks to the Shoulder Surfing mod purely through reflection, so the mod stays an optional dependency.
object ShoulderSurfingCameraBridge {
    /**
     * Supplies the shoulder offsets, the transition tick count and the X offset used on release
     * when no earlier X offset was captured.
     */
    private val targetLockPreset = TargetLockCameraPreset.DEFAULT
    /**
     * Vanilla camera type plus whether the shoulder view was active when the workspace session
     * began.
     */
    private data class WorkspacePerspectiveSnapshot(
        val cameraType: CameraType,
        val shoulderSurfing: Boolean
    )
    /**
     * Nullable fields are config values read before the lock and are null when no matching member
     * was found; restore skips them, except offsetX. The transition fields are the easing's start
     * and end, and applyLockFraming replaces the X and Z targets.
     */
    data class Snapshot(
        val decoupled: Boolean?,
        val dynamicOffsets: Boolean?,
        val offsetX: Double?,
        val offsetY: Double?,
        val offsetZ: Double?,
        val cameraType: CameraType,
        val shoulderSurfing: Boolean,
        val transitionStartX: Double,
        val transitionStartY: Double,
        val transitionStartZ: Double,
        val transitionTargetX: Double,
        val transitionTargetY: Double,
        val transitionTargetZ: Double
    )
    /**
     * Non-null from the first applyLockPreset until a successful restoreLockPreset. While it is
     * set, applyLockPreset does not capture again, so the pre-lock values are kept instead of the
     * locked ones.
     */
    private var snapshot: Snapshot? = null
    private var workspacePerspectiveSnapshot: ShoulderSurfingCameraBridge.WorkspacePerspectiveSnapshot? = null

    /**
     * Reports only that the mod is loaded, not that its API answers.
     */
    fun handlesTargetLockCamera(): Boolean = isLoaded

    @JvmStatic
    fun beginWorkspacePerspectiveSession() {
        // A second begin call keeps the first capture, so a restore returns to the perspective
        // from before the outermost begin.
        if (workspacePerspectiveSnapshot != null) return
        val cameraType = Minecraft.getInstance().options.cameraType
        workspacePerspectiveSnapshot = ShoulderSurfingCameraBridge.WorkspacePerspectiveSnapshot(
            cameraType = cameraType,
            shoulderSurfing = isLoaded && isShoulderSurfing()
        )
    }

    @JvmStatic
    fun restoreWorkspacePerspectiveSession() {
        val saved = workspacePerspectiveSnapshot ?: return
        // Cleared before the attempt, so a failed restore is not retried and the next begin
        // captures fresh state.
        workspacePerspectiveSnapshot = null
        // A failed check or a reflection exception ends up as a logged warning, not a thrown
        // error.
        runCatching {
            check(restoreWorkspacePerspective(saved)) { "Workspace perspective was not restored" }
        }.onFailure { throwable ->
            DbeNpc.LOGGER.warn("[CameraControl] workspace perspective restore failed: {}", throwable.toString())
        }
    }

    private fun restoreWorkspacePerspective(saved: ShoulderSurfingCameraBridge.WorkspacePerspectiveSnapshot): Boolean {
        // The mod path is tried first. If it reports failure and the saved view was a vanilla one,
        // execution falls through to setting the option directly.
        if (isLoaded && restorePerspective(saved.cameraType, saved.shoulderSurfing)) return true
        // Without Shoulder Surfing only a vanilla camera type can be restored
        if (saved.shoulderSurfing) return false
        val options = Minecraft.getInstance().options
        options.cameraType = saved.cameraType
        // Reading the option back confirms the write took effect.
        return options.cameraType == saved.cameraType
    }

    /**
     * Writes yaw through setYRot or the yRot field, and pitch through setXRot or xRot, on the
     * mod's camera object. Both writes run even if the yaw write fails. The result is true only
     * when both succeed, and false when the mod is absent, no camera is found, or an exception is
     * thrown.
     */
    fun setCameraAngles(yaw: Float, pitch: Float): Boolean {
        if (!isLoaded) return false
        return runCatching {
            val camera = camera() ?: return@runCatching false
            val yawApplied = setFloat(camera, "YRot", "yRot", yaw)
            val pitchApplied = setFloat(camera, "XRot", "xRot", pitch)
            yawApplied && pitchApplied
        }.getOrElse { throwable ->
            DbeNpc.LOGGER.warn("[CameraControl] shoulder surfing angle write failed: {}", throwable.toString())
            false
        }
    }

    fun applyLockPreset() {
        if (!isLoaded) return
        runCatching {
            // Capture happens only when no snapshot exists, so re-applying during an active lock
            // keeps the original pre-lock values.
            if (snapshot == null) {
                val config = shoulderSurfingCameraConfig()
                val cameraType = Minecraft.getInstance().options.cameraType
                val shoulderSurfing = isShoulderSurfing()
                // These offsets are read before anything is changed. They feed both the transition
                // start and the values written back on release.
                val beforeTransitionOffsetZ = config?.let { getDouble(it, "offsetZ") }
                // Distance from the rendered camera to the player's eyes. It becomes the start Z
                // when the shoulder view is not active.
                val beforeTransitionDistance = currentCameraDistance()
                val beforeTransitionOffsetX = config?.let { getDouble(it, "offsetX") }
                val beforeTransitionOffsetY = config?.let { getDouble(it, "offsetY") }
                // Example: in third person behind the player at distance 4, the start is (0, 0, 4)
                // and the target is the preset's three shoulder offsets.
                val transitionOffset = resolveShoulderOffsetTransition(
                    cameraType = cameraType,
                    shoulderSurfing = shoulderSurfing,
                    currentDistance = beforeTransitionDistance,
                    currentOffsetX = beforeTransitionOffsetX,
                    currentOffsetY = beforeTransitionOffsetY,
                    currentOffsetZ = beforeTransitionOffsetZ,
                    targetOffsetX = targetLockPreset.shoulderOffsetX,
                    targetOffsetY = targetLockPreset.shoulderOffsetY,
                    targetOffsetZ = targetLockPreset.shoulderOffsetZ
                )
                snapshot = Snapshot(
                    decoupled = config?.let { getCameraDecoupled(it) },
                    dynamicOffsets = config?.let { getDynamicOffsets(it) },
                    offsetX = config?.let { getDouble(it, "offsetX") },
                    offsetY = config?.let { getDouble(it, "offsetY") },
                    offsetZ = beforeTransitionOffsetZ,
                    cameraType = cameraType,
                    shoulderSurfing = shoulderSurfing,
                    transitionStartX = transitionOffset.startX,
                    transitionStartY = transitionOffset.startY,
                    transitionStartZ = transitionOffset.startZ,
                    transitionTargetX = transitionOffset.targetX,
                    transitionTargetY = transitionOffset.targetY,
                    transitionTargetZ = transitionOffset.targetZ
                )
            }
            // Looked up again because the capture block is skipped when a snapshot already exists.
            val config = shoulderSurfingCameraConfig()
            if (config == null) {
                DbeNpc.LOGGER.warn("[CameraControl] shoulder surfing offset config is unavailable")
                return@runCatching
            }
            // Decoupling and dynamic offsets are switched off before the offsets are written.
            // Their earlier values are in the snapshot for the restore.
            setCameraDecoupled(config, false)
            setDynamicOffsets(config, false)
            // Progress 0 puts the camera at the transition start and switches to the shoulder
            // view. A failed check is logged and the snapshot stays in place.
            check(applyLockPresetProgress(0f)) { "Shoulder Surfing camera offset was not applied" }
            // Confirms that the perspective change reported by the mod actually took effect.
            check(isShoulderSurfing()) { "Shoulder Surfing perspective was not activated" }
        }.onFailure { throwable ->
            DbeNpc.LOGGER.warn("[CameraControl] shoulder surfing lock preset failed: {}", throwable.toString())
        }
    }

    /**
     * Number of ticks over which callers step progress from 0 to 1.
     */
    fun lockPresetTransitionTicks(): Int = targetLockPreset.shoulderTransitionTicks

    /**
     * Returns null before applyLockPreset and after a successful restore. X and Y are eased with
     * smoothStep and Z with resolveDynamicShoulderDistance, which follow the same curve. Example:
     * progress 0.25 eases to 0.15625, so a start X of 0 and a target of 1 give 0.15625.
     */
    fun transitionOffset(progress: Float): Vec3? {
        val current = snapshot ?: return null
        val eased = smoothStep(progress.coerceIn(0f, 1f)).toDouble()
        return Vec3(
            current.transitionStartX + (current.transitionTargetX - current.transitionStartX) * eased,
            current.transitionStartY + (current.transitionTargetY - current.transitionStartY) * eased,
            resolveDynamicShoulderDistance(current.transitionStartZ, current.transitionTargetZ, progress)
        )
    }

    /**
     * All three offsets are written, and all are attempted even if one fails. The result is false
     * if any write fails, the config is missing, or an exception is thrown.
     */
    fun applyLockPresetProgress(progress: Float): Boolean {
        if (!isLoaded) return false
        val target = transitionOffset(progress) ?: return false
        return runCatching {
            val config = shoulderSurfingCameraConfig() ?: return@runCatching false
            val offsetXApplied = setDouble(config, "offsetX", target.x)
            val offsetYApplied = setDouble(config, "offsetY", target.y)
            val offsetZApplied = setDouble(config, "offsetZ", target.z)
            // The perspective is switched only when the shoulder view is not already active.
            val perspectiveApplied = isShoulderSurfing() || changePerspective("SHOULDER_SURFING")
            offsetXApplied && offsetYApplied && offsetZApplied && perspectiveApplied
        }.getOrDefault(false)
    }

    /**
     * Retargets X and the distance (Z) but keeps their start values, and leaves Y untouched.
     * Negative distances are clamped to 0. Example: start X 0, offsetX 1, progress 0.5 gives X
     * 0.5; start Z 4, distance 2 gives Z 3.
     */
    fun applyLockFraming(offsetX: Double, distance: Double, transitionProgress: Float): Boolean {
        if (!isLoaded) return false
        val current = snapshot ?: return false
        val safeDistance = distance.coerceAtLeast(0.0)
        val eased = smoothStep(transitionProgress.coerceIn(0f, 1f)).toDouble()
        val targetX = current.transitionStartX + (offsetX - current.transitionStartX) * eased
        val targetZ = resolveDynamicShoulderDistance(current.transitionStartZ, safeDistance, transitionProgress)
        val applied = runCatching {
            val config = shoulderSurfingCameraConfig() ?: return@runCatching false
            val offsetXApplied = setDouble(config, "offsetX", targetX)
            val offsetZApplied = setDouble(config, "offsetZ", targetZ)
            offsetXApplied && offsetZApplied
        }.getOrDefault(false)
        // The new targets are stored only when both writes succeed, so later transitionOffset
        // calls follow the new framing. A failure keeps the previous targets.
        if (applied) {
            snapshot = current.copy(
                transitionTargetX = offsetX,
                transitionTargetZ = safeDistance
            )
        }
        return applied
    }

    fun restoreLockPreset() {
        val current = snapshot ?: return
        // Without the mod nothing can be written back, so the snapshot is simply dropped.
        if (!isLoaded) {
            snapshot = null
            return
        }
        val restored = runCatching {
            // The perspective is restored first. If that fails, the config is left as the lock set
            // it and the snapshot is kept for a later retry.
            check(restorePerspective(current)) { "Shoulder Surfing perspective was not restored" }
            // A missing config returns false, which also keeps the snapshot.
            val config = shoulderSurfingCameraConfig() ?: return@runCatching false
            current.decoupled?.let { setCameraDecoupled(config, it) }
            current.dynamicOffsets?.let { setDynamicOffsets(config, it) }
            // When no earlier X offset was captured, X is reset to the preset's unlocked value. Y
            // and Z are left as the lock set them when their captured values are null.
            current.offsetX?.let { setDouble(config, "offsetX", it) }
                ?: setDouble(config, "offsetX", targetLockPreset.unlockedShoulderOffsetX)
            current.offsetY?.let { setDouble(config, "offsetY", it) }
            current.offsetZ?.let { setDouble(config, "offsetZ", it) }
            // The results of the individual setters are ignored. Success here means only that the
            // perspective was restored and the config was found.
            true
        }.getOrElse { throwable ->
            DbeNpc.LOGGER.warn("[CameraControl] shoulder surfing preset restore failed: {}", throwable.toString())
            false
        }
        // The snapshot is cleared only on success, so a later applyLockPreset can recapture and a
        // later restore can retry.
        if (restored) snapshot = null
    }

    /**
     * Returns false when no lock is active. settleTicks is compared against the preset's
     * transition ticks, so a value at or above that count stops the delay.
     */
    fun shouldDelayPerspectiveRestore(settleTicks: Int): Boolean {
        val current = snapshot ?: return false
        return shouldDelayShoulderPerspectiveRestore(
            cameraType = current.cameraType,
            shoulderSurfing = current.shoulderSurfing,
            currentDistance = currentCameraDistance(),
            transitionTicks = settleTicks
        )
    }

    /**
     * Queried on every access through ModList instead of being cached.
     */
    private val isLoaded: Boolean
        get() = ModList.get().isLoaded("shouldersurfing")

    /**
     * Computes 3p² − 2p³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     * Callers clamp the input first.
     */
    private fun smoothStep(progress: Float): Float = progress * progress * (3f - 2f * progress)

    /**
     * Returns null when there is no player, when the distance is not finite or lies outside 0 to
     * 16, or when an exception is thrown.
     */
    private fun currentCameraDistance(): Double? = runCatching {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: return null
        val distance = minecraft.gameRenderer.mainCamera.position.distanceTo(player.eyePosition)
        distance.takeIf { it.isFinite() && it in 0.0..16.0 }
    }.getOrNull()

    private fun restorePerspective(saved: Snapshot): Boolean =
        restorePerspective(saved.cameraType, saved.shoulderSurfing)

    /**
     * If the wanted state already holds, this returns true without calling the mod. Otherwise the
     * mod's perspective constant name is chosen, and the when covers all three CameraType values.
     */
    private fun restorePerspective(cameraType: CameraType, shoulderSurfing: Boolean): Boolean {
        if (shoulderSurfing && isShoulderSurfing()) return true
        if (!shoulderSurfing && !isShoulderSurfing() && Minecraft.getInstance().options.cameraType == cameraType) return true
        val target = if (shoulderSurfing) {
            "SHOULDER_SURFING"
        } else {
            when (cameraType) {
                CameraType.FIRST_PERSON -> "FIRST_PERSON"
                CameraType.THIRD_PERSON_FRONT -> "THIRD_PERSON_FRONT"
                CameraType.THIRD_PERSON_BACK -> "THIRD_PERSON_BACK"
            }
        }
        return changePerspective(target)
    }

    /**
     * Finds the Perspective constant with that name and invokes changePerspective. True means the
     * call returned without an exception; the new perspective is not checked here.
     */
    private fun changePerspective(targetName: String): Boolean {
        return runCatching {
            val api = shoulderSurfingInstance() ?: return@runCatching false
            val perspectiveClass = Class.forName("com.github.exopandora.shouldersurfing.api.client.Perspective")
            val target = perspectiveClass.enumConstants
                ?.firstOrNull { (it as? Enum<*>)?.name == targetName }
                ?: return@runCatching false
            val method = api.javaClass.getMethod("changePerspective", perspectiveClass)
            method.invoke(api, target)
            true
        }.getOrDefault(false)
    }

    /**
     * Only a result equal to true counts; null or any other value, or an exception, gives false.
     */
    private fun isShoulderSurfing(): Boolean = runCatching {
        val api = shoulderSurfingInstance() ?: return@runCatching false
        api.javaClass.getMethod("isShoulderSurfing").invoke(api) == true
    }.getOrDefault(false)

    /**
     * Has no runCatching of its own. Reflection errors propagate to callers, and the callers wrap
     * them.
     */
    private fun shoulderSurfingInstance(): Any? {
        val apiClass = Class.forName("com.github.exopandora.shouldersurfing.api.client.ShoulderSurfing")
        return apiClass.getMethod("getInstance").invoke(null)
    }

    /**
     * The getCamera method is tried before a camera field.
     */
    private fun camera(): Any? {
        val api = shoulderSurfingInstance() ?: return null
        return callNoArg(api, "getCamera") ?: readMember(api, "camera")
    }

    /**
     * Class.forName throws when the class is absent, and callers catch that. If no camera
     * sub-config is found, the client config object itself is used.
     */
    private fun shoulderSurfingCameraConfig(): Any? {
        val configClass = Class.forName("com.github.exopandora.shouldersurfing.config.Config")
        val clientConfig = readStaticMember(configClass, "CLIENT") ?: readStaticMember(configClass, "client") ?: return null
        return subConfig(clientConfig, "cameraConfig", "getCameraConfig") ?: clientConfig
    }

    private fun subConfig(config: Any, fieldName: String, methodName: String): Any? =
        readMember(config, fieldName) ?: callNoArg(config, methodName)

    /**
     * A set<suffix> method is tried before writing the field directly.
     */
    private fun setFloat(target: Any, suffix: String, fieldName: String, value: Float): Boolean =
        callSetter(target, "set$suffix", value) || writeMember(target, fieldName, value)

    private fun getCameraDecoupled(config: Any): Boolean? {
        // Lookup order is exact names, then names containing "decoupl", then names containing
        // "coupl", then an isCameraDecoupled method.
        val exact = listOf("cameraDecoupled", "isCameraDecoupled", "decoupledCamera", "decoupled")
        val byName = getBooleanMemberByNameTokens(config, exact, listOf("decoupl"))
            ?: getBooleanMemberByNameTokens(config, emptyList(), listOf("coupl"))
            ?: callNoArg(config, "isCameraDecoupled") as? Boolean
        return byName
    }

    /**
     * Returns true at once if the value already matches. Otherwise the coupling is toggled, and
     * the toggle is accepted if the value reads back correctly or if the earlier state was
     * unknown. If not, the member is written by name instead.
     */
    private fun setCameraDecoupled(config: Any, value: Boolean): Boolean {
        val current = getCameraDecoupled(config)
        if (current == value) return true
        val toggled = invokeNoArg(config, "toggleCameraCoupling")
        if (toggled && (getCameraDecoupled(config) == value || current == null)) return true
        val exact = listOf("cameraDecoupled", "isCameraDecoupled", "decoupledCamera", "decoupled")
        return setBooleanMemberByNameTokens(config, exact, listOf("decoupl"), value)
            || setBooleanMemberByNameTokens(config, emptyList(), listOf("coupl"), value)
    }

    /**
     * Returns null when no member matches either the exact names or both tokens.
     */
    private fun getDynamicOffsets(config: Any): Boolean? {
        val exact = listOf(
            "dynamicallyAdjustOffsets",
            "dynamicOffsets",
            "dynamicOffset",
            "dynamicCameraOffsets",
            "dynamicCameraOffset"
        )
        return getBooleanMemberByNameTokens(
            config,
            exact,
            listOf("dynamic", "offset")
        )
    }

    private fun setDynamicOffsets(config: Any, value: Boolean): Boolean {
        val exact = listOf(
            "dynamicallyAdjustOffsets",
            "dynamicOffsets",
            "dynamicOffset",
            "dynamicCameraOffsets",
            "dynamicCameraOffset"
        )
        return setBooleanMemberByNameTokens(
            config,
            exact,
            listOf("dynamic", "offset"),
            value
        )
    }

    /**
     * Returns the first exact name that gives a Boolean; only if none does is a token match tried.
     */
    private fun getBooleanMemberByNameTokens(config: Any, exactNames: List<String>, tokens: List<String>): Boolean? {
        exactNames.firstNotNullOfOrNull { getBoolean(config, it) }?.let { return it }
        val member = fuzzyMemberName(config, tokens) ?: return null
        return getBoolean(config, member)
    }

    private fun setBooleanMemberByNameTokens(
        config: Any,
        exactNames: List<String>,
        tokens: List<String>,
        value: Boolean
    ): Boolean {
        // any stops at the first exact name whose write succeeds.
        if (exactNames.any { setBoolean(config, it, value) }) return true
        val member = fuzzyMemberName(config, tokens) ?: return false
        return setBoolean(config, member, value)
    }

    // First declared field, then first getter-derived property, whose name contains every token (case-insensitive).
    private fun fuzzyMemberName(target: Any, tokens: List<String>): String? {
        // An empty token list would match every name, so it matches none.
        if (tokens.isEmpty()) return null
        val loweredTokens = tokens.map { it.lowercase(Locale.ROOT) }
        val fieldName = target.javaClass.declaredFields
            .map { it.name }
            .firstOrNull { name -> loweredTokens.all { name.lowercase(Locale.ROOT).contains(it) } }
        if (fieldName != null) return fieldName
        // Public methods include inherited ones, while declaredFields above covers only the
        // class's own fields. For example, getOffsetX is turned into the name offsetX.
        return target.javaClass.methods
            .mapNotNull { method ->
                val name = method.name
                when {
                    method.parameterCount == 0 && name.startsWith("get") -> name.removePrefix("get").decapitalizeFirst()
                    method.parameterCount == 0 && name.startsWith("is") -> name.removePrefix("is").decapitalizeFirst()
                    else -> null
                }
            }
            .firstOrNull { name -> loweredTokens.all { name.lowercase(Locale.ROOT).contains(it) } }
    }

    private fun String.decapitalizeFirst(): String {
        if (isEmpty()) return this
        return substring(0, 1).lowercase(Locale.ROOT) + substring(1)
    }

    private fun getBoolean(config: Any, fieldName: String): Boolean? =
        getConfigValue(config, fieldName) as? Boolean

    private fun getDouble(config: Any, fieldName: String): Double? =
        (getConfigValue(config, fieldName) as? Number)?.toDouble()

    private fun setBoolean(config: Any, fieldName: String, value: Boolean): Boolean =
        setConfigValue(config, fieldName, value)

    private fun setDouble(config: Any, fieldName: String, value: Double): Boolean =
        setConfigValue(config, fieldName, value)

    /**
     * A member may be a holder with get() or a plain value. A Boolean, Number or String with no
     * get() is returned as it is, and any other object without get() yields null.
     */
    private fun getConfigValue(config: Any, fieldName: String): Any? {
        val holder = readMember(config, fieldName) ?: return null
        return callNoArg(holder, "get") ?: holder.takeIf { it is Boolean || it is Number || it is String }
    }

    /**
     * The holder's one-argument set is tried first; otherwise the field on the config itself is
     * overwritten. The member must be readable for either path to run.
     */
    private fun setConfigValue(config: Any, fieldName: String, value: Any): Boolean {
        val holder = readMember(config, fieldName) ?: return false
        return callSetter(holder, "set", value) || writeMember(config, fieldName, value)
    }

    /**
     * Uses the first public no-argument method with that name. The result is null whether the
     * method is absent, returns null or throws, and callers cannot tell these apart.
     */
    private fun callNoArg(target: Any, name: String): Any? = runCatching {
        val method = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 } ?: return null
        method.invoke(target)
    }.getOrNull()

    /**
     * True when the method ran without an exception; its return value is ignored.
     */
    private fun invokeNoArg(target: Any, name: String): Boolean = runCatching {
        val method = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 } ?: return false
        method.invoke(target)
        true
    }.getOrDefault(false)

    /**
     * The parameter type is not matched. A value of the wrong type makes invoke throw, which gives
     * false.
     */
    private fun callSetter(target: Any, name: String, value: Any): Boolean = runCatching {
        val method = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 1 } ?: return false
        method.invoke(target, value)
        true
    }.getOrDefault(false)

    /**
     * Tried in order: the public static field, then the declared field made accessible, then a
     * static get<Name> method.
     */
    private fun readStaticMember(type: Class<*>, name: String): Any? = runCatching {
        type.getField(name).get(null)
    }.getOrElse {
        runCatching {
            type.getDeclaredField(name).apply { isAccessible = true }.get(null)
        }.getOrElse {
            type.methods.firstOrNull { it.name == "get${name.upperFirst()}" && it.parameterCount == 0 }?.invoke(null)
        }
    }

    /**
     * Tried in order: the public field, then the declared field made accessible, then get<Name>,
     * then is<Name>.
     */
    private fun readMember(target: Any, name: String): Any? = runCatching {
        target.javaClass.getField(name).get(target)
    }.getOrElse {
        runCatching {
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
        }.getOrElse {
            val upper = name.upperFirst()
            callNoArg(target, "get$upper") ?: callNoArg(target, "is$upper")
        }
    }

    /**
     * Tries the public field, then the declared field made accessible; false when neither can be
     * set.
     */
    private fun writeMember(target: Any, name: String, value: Any?): Boolean = runCatching {
        target.javaClass.getField(name).set(target, value)
        true
    }.getOrElse {
        runCatching {
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
            true
        }.getOrDefault(false)
    }

    private fun String.upperFirst(): String {
        if (isEmpty()) return this
        return substring(0, 1).uppercase(Locale.ROOT) + substring(1)
    }
}

/** Shoulder offsets a lock transition eases between: from where the camera was to the preset. */
data class ShoulderOffsetTransition(
    val startX: Double,
    val startY: Double,
    val startZ: Double,
    val targetX: Double,
    val targetY: Double,
    val targetZ: Double
)

/**
 * The transition starts from where the camera is: in the shoulder view from its current offsets, otherwise
 * centred behind the eyes at the present camera distance (0 in first person). Unknown values fall back to
 * the target offsets.
 */
fun resolveShoulderOffsetTransition(
    cameraType: CameraType,
    shoulderSurfing: Boolean,
    currentDistance: Double?,
    currentOffsetX: Double?,
    currentOffsetY: Double?,
    currentOffsetZ: Double?,
    targetOffsetX: Double,
    targetOffsetY: Double,
    targetOffsetZ: Double
): ShoulderOffsetTransition {
    /**
     * Example: current offsets (−0.5, 0.2, 3) become the start. A null axis starts at its target,
     * so that axis does not move.
     */
    if (shoulderSurfing) {
        return ShoulderOffsetTransition(
            currentOffsetX ?: targetOffsetX,
            currentOffsetY ?: targetOffsetY,
            currentOffsetZ ?: targetOffsetZ,
            targetOffsetX, targetOffsetY, targetOffsetZ
        )
    }
    /**
     * First person starts at 0, so the camera moves out from the eyes. Third person at distance 4
     * starts at 4. An unknown distance starts at the target, so Z does not move.
     */
    val startZ = if (cameraType.isFirstPerson) 0.0 else currentDistance ?: targetOffsetZ
    return ShoulderOffsetTransition(0.0, 0.0, startZ, targetOffsetX, targetOffsetY, targetOffsetZ)
}

/** Camera distance (offset Z) at a transition progress, smoothstep-eased from start to target. */
fun resolveDynamicShoulderDistance(startZ: Double, targetZ: Double, progress: Float): Double {
    // Example: startZ 0, targetZ 3 and progress 0.25 give 3 × 0.15625 = 0.46875. Progress above 1
    // gives 3.
    val p = progress.coerceIn(0f, 1f).toDouble()
    return startZ + (targetZ - startZ) * (p * p * (3.0 - 2.0 * p))
}

/**
 * Holds the switch back to a vanilla perspective while the camera has not yet come back to that perspective's
 * distance (0 in first person, the vanilla third person distance otherwise), for at most the preset's
 * transition ticks; a shoulder view or an unknown distance is restored at once.
 */
fun shouldDelayShoulderPerspectiveRestore(
    cameraType: CameraType,
    shoulderSurfing: Boolean,
    currentDistance: Double?,
    transitionTicks: Int,
    preset: TargetLockCameraPreset = TargetLockCameraPreset.DEFAULT
): Boolean {
    // Reaching the preset's tick count ends the delay whatever the distance is.
    if (shoulderSurfing || currentDistance == null || transitionTicks >= preset.shoulderTransitionTicks) return false
    val restoredDistance = if (cameraType.isFirstPerson) 0.0 else preset.vanillaThirdPersonDistance
    // Tolerance of 0.1: when returning to first person, a camera 0.05 from the eyes is restored at
    // once, while one 0.3 away waits.
    return kotlin.math.abs(currentDistance - restoredDistance) > 0.1
}
