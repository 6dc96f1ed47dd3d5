/*
 * Gives every player and every BlankNpcEntity an ability system component held as a field of the
 * entity itself, read through the AbilityHost getter and replaced through its setter. The
 * component is built once per entity while the entity is constructed, bound to that entity as host
 * and to its level.
 */
package cn.tallenia.spark_core.mixin.gas;

import cn.tallenia.spark_core.gas.AbilityHost;
import cn.tallenia.spark_core.gas.AbilitySystemComponent;

import cn.velvatec.npc.entity.BlankNpcEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Players and NPCs own an ability system component, made with the entity in its level.
 */
@Mixin({Player.class, BlankNpcEntity.class})
public abstract class AbilityHostMixin extends LivingEntity implements AbilityHost {

    // Field initializers run after the LivingEntity constructor returns, so level() is already set
    // here; the cast hands the component the entity itself as its host.
    private AbilitySystemComponent sparkGas$abilitySystemComponent = new AbilitySystemComponent((AbilityHost) (Object) this, this.level());

    // Needed only because the class extends LivingEntity; it forwards to the superclass
    // constructor.
    protected AbilityHostMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public @NotNull AbilitySystemComponent getAbilitySystemComponent() {
        return sparkGas$abilitySystemComponent;
    }

    @Override
    public void setAbilitySystemComponent(@NotNull AbilitySystemComponent component) {
        // The given component is kept as it is, and the old one is no longer reachable from the
        // entity.
        sparkGas$abilitySystemComponent = component;
    }
}
