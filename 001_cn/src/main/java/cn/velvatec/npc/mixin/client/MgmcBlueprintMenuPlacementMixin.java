/*
 * Places a node chosen from the blueprint menu so that its center lands on the click that chose
 * it. Just before mouseClicked calls createNodeAtMenu, the click position is stored on the
 * handler. After createNodeAtMenu finishes, the newest node is resized and moved so its center
 * sits at that point in world space. The stored point is then reset to NaN, and when no click was
 * stored, the menu's own anchor position is used instead.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeMgmcEventEntryPorts;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuHandler;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.client.gui.components.GuiNodeHelper;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintMenuHandler.class, remap = false)
public abstract class MgmcBlueprintMenuPlacementMixin {

    @Shadow
    @Final
    private BlueprintState state;

    /**
     * NaN means no click has been captured; the value is reset after each placement so a later
     * creation without a click falls back to the menu anchor.
     */
    @Unique
    private double dbeNpc$nodeClickX = Double.NaN;

    @Unique
    private double dbeNpc$nodeClickY = Double.NaN;

    @Inject(
            method = "mouseClicked",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lltd/opens/mg/mc/client/gui/blueprint/menu/"
                                            + "BlueprintMenuHandler;"
                                            + "createNodeAtMenu(Lltd/opens/mg/mc/"
                                            + "core/blueprint/NodeDefinition;)V"))
    private void dbeNpc$recordNodeMenuClick(
            MouseButtonEvent event,
            int screenWidth,
            int screenHeight,
            CallbackInfoReturnable<Boolean> cir) {
        dbeNpc$nodeClickX = event.x();
        dbeNpc$nodeClickY = event.y();
    }

    @Inject(method = "createNodeAtMenu", at = @At("TAIL"))
    private void dbeNpc$centerNodeOnMenuAnchor(NodeDefinition definition, CallbackInfo ci) {
        // Only the last node in the list is examined, and nothing moves if the list is empty or
        // that node has a different definition id.
        if (state.nodes.isEmpty()) {
            return;
        }

        GuiNode node = state.nodes.get(state.nodes.size() - 1);
        if (!node.definition.id().equals(definition.id())) {
            return;
        }

        StateTreeMgmcEventEntryPorts.applyLatestNode(state, definition);
        // Centering needs the current width and height, so the size is recomputed with the client
        // font before the offsets are taken.
        GuiNodeHelper.updateSize(node, Minecraft.getInstance().font);

        double screenX = Double.isNaN(dbeNpc$nodeClickX) ? state.menuX : dbeNpc$nodeClickX;
        double screenY = Double.isNaN(dbeNpc$nodeClickY) ? state.menuY : dbeNpc$nodeClickY;
        // The screen point is converted to world coordinates, then half the node size is
        // subtracted: world 200,100 and an 80 by 40 node give 160,80.
        float centeredX = state.viewport.toWorldX(screenX) - node.width / 2.0f;
        float centeredY = state.viewport.toWorldY(screenY) - node.height / 2.0f;
        node.x = centeredX;
        node.y = centeredY;
        node.targetX = centeredX;
        node.targetY = centeredY;

        dbeNpc$nodeClickX = Double.NaN;
        dbeNpc$nodeClickY = Double.NaN;
    }
}
