package cn.velvatec.npc.mixin.client;

import cn.velvatec.blueprint.client.mgmc.GraphParameterTableEditorScreen;
import cn.velvatec.blueprint.client.mgmc.HeadLookModePopup;
import cn.velvatec.blueprint.client.mgmc.SoundEventChoicePopup;
import cn.velvatec.blueprint.client.mgmc.StateTreeVariableNamePopup;
import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.blueprint.handler.BlueprintNodeHandler;
import ltd.opens.mg.mc.client.gui.components.GuiNode;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into the blueprint editor's node handler. Where the editor starts editing an input port's
 * value, the port's own editor opens instead when it claims the port: the parameter table for the
 * batch parameter node, and the choice popups for sound ids, head-look modes and state-tree
 * variable names. Any other port keeps the native editing.
 */
@Mixin(value = BlueprintNodeHandler.class, remap = false)
public abstract class MgmcBlueprintNodeHandlerMixin {

    /**
     * remap = false: the target is a mod class, so its names are not in Minecraft's mappings.
     */
    @Shadow(remap = false) @Final private BlueprintState state;

    /**
     * Injected at HEAD and cancellable, so cancelling skips the native editing entirely.
     */
    @Inject(method = "startEditingInput", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$openMgmcInputEditor(GuiNode node, GuiNode.NodePort port, CallbackInfo ci) {
        if (GraphParameterTableEditorScreen.shouldHandle(node, port)) {
            // The table editor returns to the screen that was open, which is the blueprint editor.
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.setScreen(new GraphParameterTableEditorScreen(minecraft.screen, state, node));
            // Returning here keeps the popups from also being tried for the same click.
            ci.cancel();
            return;
        }
        // The popups answer only the blueprint they were opened for, which is the screen that
        // passed on this click.
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        // && binds tighter than ||, so a popup is opened only when it claims the port; one whose
        // open returns false lets the next try, and if none opens, native editing runs.
        if (SoundEventChoicePopup.shouldHandle(node, port) && SoundEventChoicePopup.open(blueprintName, state, node)
                || HeadLookModePopup.shouldHandle(node, port) && HeadLookModePopup.open(blueprintName, state, node)
                || StateTreeVariableNamePopup.shouldHandle(node, port) && StateTreeVariableNamePopup.open(blueprintName, state, node)) {
            ci.cancel();
        }
    }
}
