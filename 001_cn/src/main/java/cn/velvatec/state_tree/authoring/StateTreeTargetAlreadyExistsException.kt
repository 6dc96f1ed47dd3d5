package cn.velvatec.state_tree.authoring

import net.minecraft.resources.ResourceLocation

/**
 * Saving under a new id would replace another tree that already exists there, and the caller did
 * not ask to overwrite it.
 */
class StateTreeTargetAlreadyExistsException(
    val targetTreeId: ResourceLocation,
) : IllegalStateException("State tree already exists: $targetTreeId")
