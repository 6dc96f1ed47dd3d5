// Stand-in for Minecraft's net.minecraft.world.item.MaceItem: a kind of weapon item.
package net.minecraft.world.item;

/**
 * Only the attribute numbers are kept; Minecraft's mace also deals extra smash damage from
 * falling, which this stub lacks.
 */
public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }

    /** A mace hits for 6 (5 over the base 1) at 0.6 attacks a second. */
    public static net.minecraft.world.item.component.ItemAttributeModifiers createAttributes() {
        return net.minecraft.world.item.component.ItemAttributeModifiers.builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace("base_attack_damage"), 5.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE), net.minecraft.world.entity.EquipmentSlot.MAINHAND)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace("base_attack_speed"), -3.4,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE), net.minecraft.world.entity.EquipmentSlot.MAINHAND)
                .build();
    }
}
