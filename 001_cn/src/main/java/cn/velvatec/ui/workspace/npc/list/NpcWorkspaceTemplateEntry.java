/*
 * A template list entry in which a null or blank id becomes "default" and a null or blank display
 * name falls back to that id, so both blank gives "default" twice.
 */
package cn.velvatec.ui.workspace.npc.list;

public record NpcWorkspaceTemplateEntry(String id, String displayName) {
    public NpcWorkspaceTemplateEntry {
        id = id == null || id.isBlank() ? "default" : id;
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }
}
