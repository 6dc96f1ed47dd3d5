package cn.velvatec.action.input

import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.tag.registry.GameplayTagRegistry
import com.mojang.logging.LogUtils

/**
 * The active action input routes, loaded from the official route file of a pack.
 */
object ActionInputRouteRuntime {
    private val LOGGER = LogUtils.getLogger()

    /**
     * Volatile so other threads see a reload's new asset; each lookup reads it once.
     */
    @Volatile
    private var asset = ActionInputRouteAsset()

    fun currentAsset(): ActionInputRouteAsset = asset

    /**
     * A failed read or validation leaves no routes active.
     */
    fun reload(packId: String = "default"): Result<ActionInputRouteAsset> = runCatching {
        // A missing official file (null) loads as an empty asset rather than failing.
        val loaded = ActionInputRouteAssetStorage(packId).readOfficial().getOrThrow() ?: ActionInputRouteAsset()
        val normalized = loaded.normalized()
        val validation = ActionInputRouteValidator().validate(normalized)
        // Throwing here sends control to onFailure with all errors in one message.
        require(validation.valid) { validation.errors.joinToString("；") }
        asset = normalized
        LOGGER.debug("[ActionInputRoute] event=reload pack={} routes={} enabled={}", packId, normalized.routes.size, normalized.routes.count { it.enabled })
        normalized
    }.onFailure {
        // The previous routes are cleared, not kept.
        asset = ActionInputRouteAsset()
        LOGGER.error("[ActionInputRoute] event=reload decision=reject reason={}", it.message.orEmpty())
    }

    /**
     * Enabled input routes of the tag (compared after registry resolution), highest priority first.
     */
    fun candidates(inputTag: String): List<ActionInputRouteBinding> {
        val resolved = GameplayTagRegistry.resolve(inputTag)
        return ordered(asset.routes.filter {
            it.triggerSource == ActionRouteTriggerSource.INPUT && GameplayTagRegistry.resolve(it.inputTag) == resolved
        })
    }

    /**
     * Enabled event routes of the event, highest priority first.
     */
    fun eventCandidates(eventId: String): List<ActionInputRouteBinding> {
        // Only the incoming id is trimmed and lowercased. The stored eventId is compared as it is.
        val normalized = ActionRouteEventCatalog.normalize(eventId)
        return ordered(asset.routes.filter {
            it.triggerSource == ActionRouteTriggerSource.EVENT && it.eventId == normalized
        })
    }

    /**
     * The sort is stable, so routes of equal priority keep their file order.
     */
    private fun ordered(routes: List<ActionInputRouteBinding>): List<ActionInputRouteBinding> =
        routes.filter { it.enabled }.sortedByDescending { it.priority }
}
