/*
 * Names the kinds of local file step a journal entry can record.
 */
package cn.velvatec.storage.core.action

/**
 * operation class for journal
 */
enum class LocalFileOperation {
    WRITE_DRAFT,
    WRITE_GENERATED,
    WRITE_TEMPORARY,
    STAGE_COPY,
    STAGE_RENAME,
    STAGE_DELETE,
    COMMIT_DRAFT,
    DISCARD_DRAFT
}
