/*
 * Draws the NPC model preview frame and remembers where it was drawn, so that the model can be
 * placed inside it afterwards. beginFrame clears visibility, render marks the panel visible and
 * stores its bounds, and target turns those bounds plus the editor settings into an
 * NpcPreviewTarget. beginFrame must run before render in each frame; otherwise a panel that was
 * not drawn this frame would still report its old rectangle.
 */
package cn.velvatec.ui.workspace.npc.preview;

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.ui.DbeUiI18n;

import mchorse.bbs_mod.ui.framework.UIContext;

public final class NpcModelPreviewPanel {
    private boolean visible;
    private int x;
    private int y;
    private int width;
    private int height;

    public void beginFrame() {
        visible = false;
    }

    public void render(UIContext context, int x, int y, int width, int height, String modelLabel) {
        // A dark fill comes first, then four one-pixel edges drawn inside the rectangle; with x=10
        // and width=100, the right edge covers 109 to 110.
        context.batcher.box(x, y, x + width, y + height, 0xfa121315);
        context.batcher.box(x, y, x + width, y + 1, 0xff45494e);
        context.batcher.box(x, y + height - 1, x + width, y + height, 0xff45494e);
        context.batcher.box(x, y, x + 1, y + height, 0xff45494e);
        context.batcher.box(x + width - 1, y, x + width, y + height, 0xff45494e);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.preview"), x + 8, y + 8, 0xffe8eaed, false);
        context.batcher.text(modelLabel, x + 8, y + 24, 0xff858a91, false);
        this.visible = true;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public NpcPreviewTarget target(S2COpenNpcBasicEditorPayload settings, int selectedEntityId) {
        // Without a render call since beginFrame, or without settings, the target is hidden.
        if (!visible || settings == null) {
            return NpcPreviewTarget.hidden();
        }
        return new NpcPreviewTarget(true, x, y, width, height, selectedEntityId, settings.getName(),
                settings.getCurrentModelIndex());
    }
}
