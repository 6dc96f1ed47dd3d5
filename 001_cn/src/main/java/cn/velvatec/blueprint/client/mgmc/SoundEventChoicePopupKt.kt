/*
 * Merges sound ids from three sources into a duplicate-free list, sorted minecraft first, then by
 * namespace and path.
 */
@file:JvmName("SoundEventChoicePopupKt")

package cn.velvatec.blueprint.client.mgmc

import net.minecraft.resources.ResourceLocation

fun soundEventChoiceIds(
    registered: Iterable<ResourceLocation>,
    loaded: Iterable<ResourceLocation>,
    local: Iterable<String>
): List<ResourceLocation> = buildSet {
    addAll(registered)
    addAll(loaded)
    // Local strings that fail to parse are dropped.
    local.forEach { raw -> ResourceLocation.tryParse(raw)?.let(::add) }
}.sortedWith(compareBy({ if (it.namespace == "minecraft") 0 else 1 }, { it.namespace }, { it.path }))
