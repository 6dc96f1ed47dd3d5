// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: the client-side lookups NeoForge
// adds, asking the item's client extensions.
package net.neoforged.neoforge.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static EntityModel<?> getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> defaultModel) {
        // Because of() in this stub always returns the defaults, this returns defaultModel;
        // NeoForge asks the item's registered client extensions.
        return IClientItemExtensions.of(stack).getGenericArmorModel(entity, stack, slot, defaultModel);
    }

    public static ResourceLocation getArmorTexture(Entity entity, ItemStack armor, ArmorMaterial.Layer layer, boolean innerModel, EquipmentSlot slot) {
        ResourceLocation texture = IClientItemExtensions.of(armor).getArmorTexture(armor, entity, slot, layer, innerModel);
        return texture != null ? texture : layer.texture(innerModel);
    }
}
