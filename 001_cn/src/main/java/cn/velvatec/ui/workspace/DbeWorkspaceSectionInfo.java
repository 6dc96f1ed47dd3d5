/*
 * Immutable record of one workspace section's name, enabled flag and counts.
 */
package cn.velvatec.ui.workspace;

record DbeWorkspaceSectionInfo(String id, String displayName, boolean enabled, int fileCount, int draftCount, int operationCount) {
}
