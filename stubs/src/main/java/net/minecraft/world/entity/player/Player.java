// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a living entity played by a person, with a
// game profile and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    public final Abilities abilities = new Abilities();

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
