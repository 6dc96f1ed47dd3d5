package cn.velvatec.action.authoring

/**
 * migrated is true when the document was stored with schema version 1.
 */
internal data class ActionCategoryDecodeResult(
    val asset: ActionCategoryAsset,
    val migrated: Boolean,
)
