/*
 * Kinds of storage operations reported back in a LocalStorageResult.
 */
package cn.velvatec.storage.core.sync

enum class LocalStorageAction {
    SCAN,
    CHECK,
    STATUS,
    WRITE_DRAFT,
    WRITE_GENERATED,
    WRITE_TEMPORARY,
    COMMIT_DRAFT,
    DISCARD_DRAFT,
    DELETE,
    COPY,
    RENAME
}
