/*
 * Decides, for each mixin, whether it is applied. Mixins whose class names end with the listed
 * suffixes are optional integrations: they apply only when their target class can be read by the
 * mixin bytecode provider. Every other mixin is left to the MixinExtras config plugin's default
 * answer.
 */
package cn.velvatec.npc.mixin;

import com.llamalad7.mixinextras.platform.neoforge.MixinExtrasConfigPlugin;

import org.spongepowered.asm.service.MixinService;

public class DbeNpcMixinConfig extends MixinExtrasConfigPlugin {
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matching is by name suffix, so any new optional-integration mixin must be added here or
        // it will be applied unconditionally through the parent plugin.
        if (!mixinClassName.endsWith(".MgmcBlueprintManagerMixin")
            && !mixinClassName.endsWith(".client.MgmcBlueprintScreenMixin")
            && !mixinClassName.endsWith(".client.MgmcGuiNodeRendererMixin")
            && !mixinClassName.endsWith(".client.MgmcBlueprintNodeHandlerMixin")
            && !mixinClassName.endsWith(".client.MgmcBlueprintMenuCategoryFixMixin")
            && !mixinClassName.endsWith(".client.MgmcBlueprintMenuInputFixMixin")
            && !mixinClassName.endsWith(".client.MgmcBlueprintMenuPlacementMixin")
            && !mixinClassName.endsWith(".client.MgmcBlueprintSearchManagerMixin")
            && !mixinClassName.endsWith(".client.MgmcInputModalScreenMixin")
            && !mixinClassName.endsWith(".client.RtsClientControllerEmbeddedScreenMixin")
            && !mixinClassName.endsWith(".client.shouldersurfing.ShoulderSurfingCameraMixin")
            && !mixinClassName.endsWith(".client.shouldersurfing.ShoulderSurfingPerspectiveMixin")) {
            return super.shouldApplyMixin(targetClassName, mixinClassName);
        }
        // Optional integrations only apply when their target class exists
        return isClassPresent(targetClassName);
    }

    /**
     * Any Throwable while reading the class node counts as absent, so an unreadable target turns
     * off the mixin instead of failing the load.
     */
    private static boolean isClassPresent(String className) {
        try {
            MixinService.getService().getBytecodeProvider().getClassNode(className);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
