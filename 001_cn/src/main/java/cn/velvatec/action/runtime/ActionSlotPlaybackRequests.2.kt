package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers

/**
 * Returns null when the target is playable, otherwise a failure reason code.
 */
fun validateActionSlotPlaybackTarget(
    actionId: String,
    packId: String,
    startingSectionName: String,
    loadAction: (packId: String, actionId: String) -> Result<ActionAsset>,
): String? {
    val asset = runCatching {
        // A blank pack id falls back to "default"; an exception from the loader or from getOrThrow
        // becomes a load failure.
        loadAction(packId.trim().ifEmpty { "default" }, actionId.trim()).getOrThrow()
    }.getOrElse {
        return "action_load_failed"
    } ?: return "action_not_found"

    return validateLoadedActionSlotPlaybackTarget(asset, startingSectionName)
}

internal fun validateLoadedActionSlotPlaybackTarget(
    asset: ActionAsset,
    startingSectionName: String,
): String? {
    val requestedSection = startingSectionName.trim()
    // A blank section name means no starting section is requested, so there is nothing to check.
    if (requestedSection.isEmpty()) return null
    // Both sides are normalized before comparison, so only section markers that match after
    // normalization count.
    val normalizedSection = ActionSectionMarkers.normalizeName(requestedSection)
    val existing = asset.markers.any { marker ->
        ActionSectionMarkers.isSection(marker) &&
            ActionSectionMarkers.normalizeName(marker.name) == normalizedSection
    }
    return if (existing) null else "starting_section_not_found"
}
