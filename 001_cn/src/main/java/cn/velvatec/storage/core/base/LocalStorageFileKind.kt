package cn.velvatec.storage.core.base

/**
 * kind of a file in local storage
 */
enum class LocalStorageFileKind {
    /**
     * This lists one more kind than a file set holds paths for.
     */
    OFFICIAL,
    DRAFT,
    GENERATED,
    TEMPORARY,
    OPERATION_DRAFT
}
