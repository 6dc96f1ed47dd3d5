/*
 * Describes where and which NPC preview to draw. A null name or model index becomes an empty
 * string, and hidden() gives a target that is not visible, with zero bounds and entity id -1.
 */
package cn.velvatec.ui.workspace.npc.preview;

public record NpcPreviewTarget(
        boolean visible,
        int x,
        int y,
        int width,
        int height,
        int entityId,
        String name,
        String modelIndex
) {
    public NpcPreviewTarget {
        name = name == null ? "" : name;
        modelIndex = modelIndex == null ? "" : modelIndex;
    }

    public static NpcPreviewTarget hidden() {
        return new NpcPreviewTarget(false, 0, 0, 0, 0, -1, "", "");
    }
}
