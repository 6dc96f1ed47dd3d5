// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a living entity played by a person, with a
// game profile and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import java.util.OptionalInt;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    public final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public Abilities getAbilities() { return abilities; }

    public Inventory getInventory() { return inventory; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    /** The hands and armor are slots of the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Only stores the stack; Minecraft's Player also runs the equip hook with the item being
        // replaced, which this stub skips.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    /**
     * Clears the menu to null, whereas Minecraft's Player falls back to its own inventory menu
     * instead.
     */
    public void closeContainer() { containerMenu = null; }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean isLocalPlayer() { return false; }

    public boolean hasPermissions(int level) { return false; }

    public void displayClientMessage(Component message, boolean actionBar) {}

    /** What a player may do: fly, build instantly, be hurt. */
    public static class Abilities {
        public boolean invulnerable;
        public boolean flying;
        public boolean mayfly;
        public boolean instabuild;
        public boolean mayBuild = true;
        private float flyingSpeed = 0.05F;
        private float walkingSpeed = 0.1F;

        public float getFlyingSpeed() { return flyingSpeed; }

        public void setFlyingSpeed(float v) { flyingSpeed = v; }

        public float getWalkingSpeed() { return walkingSpeed; }

        public void setWalkingSpeed(float v) { walkingSpeed = v; }
    }
}
