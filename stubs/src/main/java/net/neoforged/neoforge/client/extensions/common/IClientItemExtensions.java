// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: how the
// client draws an item, where an item may differ from the default. No item of the stand-in game has
// extensions of its own, so of() hands back the defaults.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) {
        return DEFAULT;
    }

    /** The armor model to draw; the default model unless the item has its own. */
    default EntityModel<?> getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return original;
    }

    /** The texture of one armor layer, or null for the layer's own texture. */
    default ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
        return null;
    }

    /** The color an undyed dyeable item is drawn with (-1: white, no tint). */
    default int getDefaultDyeColor(ItemStack stack) {
        // Always -1 here; NeoForge gives a dyeable stack the opaque leather color instead.
        return -1;
    }

    /** The tint of one armor layer: the dye color for a dyeable layer, white for the others. */
    default int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx, int fallbackColor) {
        return layer.dyeable() ? fallbackColor : -1;
    }
}
