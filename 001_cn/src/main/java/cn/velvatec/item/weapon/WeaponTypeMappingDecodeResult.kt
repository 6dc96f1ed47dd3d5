/*
 * Pairs a decoded mapping asset with whether schema migration occurred.
 */
package cn.velvatec.item.weapon

internal data class WeaponTypeMappingDecodeResult(
    val asset: WeaponTypeMappingAsset,
    val migrated: Boolean,
)
