/*
 * Performs one-time setup of this module's blueprint nodes. It asks sixteen node groups in turn to
 * register their node definitions and handlers, subscribes three service singletons to the
 * NeoForge event bus, and then applies the category remapper. A static flag makes the whole
 * sequence run at most once per class load, so later calls do nothing.
 */
package cn.velvatec.blueprint.mgmc.nodes;

import cn.velvatec.blueprint.mgmc.nodes.action.BlueprintActionControlNodes;
import cn.velvatec.blueprint.mgmc.nodes.action.BlueprintActionMarkerNodes;
import cn.velvatec.blueprint.mgmc.nodes.action.BlueprintActionNotifyNodes;
import cn.velvatec.blueprint.mgmc.nodes.camera.PlayerCameraNodes;
import cn.velvatec.blueprint.mgmc.nodes.category.MgmcNodeCategoryRemapper;
import cn.velvatec.blueprint.mgmc.nodes.combat.CombatReactionNodes;
import cn.velvatec.blueprint.mgmc.nodes.npc.NpcDataNodes;
import cn.velvatec.blueprint.mgmc.nodes.npc.NpcEntityStateNodes;
import cn.velvatec.blueprint.mgmc.nodes.npc.NpcFactionNodes;
import cn.velvatec.blueprint.mgmc.nodes.npc.NpcRotationNodes;
import cn.velvatec.blueprint.mgmc.nodes.npc.NpcTargetNodes;
import cn.velvatec.blueprint.mgmc.nodes.player.PlayerControlNodes;
import cn.velvatec.blueprint.mgmc.nodes.player.PlayerGameplayTagNodes;
import cn.velvatec.blueprint.mgmc.nodes.player.PlayerInputEventNodes;
import cn.velvatec.blueprint.mgmc.nodes.player.PlayerSkillControlNodes;
import cn.velvatec.blueprint.mgmc.nodes.world.WorldArrowNodes;
import cn.velvatec.blueprint.mgmc.nodes.world.WorldEntityEffectNodes;
import cn.velvatec.blueprint.mgmc.wukong.EntityFreezeService;
import cn.velvatec.blueprint.mgmc.wukong.EntityOutlineEffectService;
import cn.velvatec.blueprint.mgmc.wukong.IncomingDamageCancellationService;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.neoforge.common.NeoForge;

public final class MgmcBlueprintNodeBootstrap {

    /**
     * Flips to true on the first register call and is never reset.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private MgmcBlueprintNodeBootstrap() {
    }

    public static void register() {
        // compareAndSet lets exactly one caller past, even under concurrent calls. The flag is set
        // before any work, so if a step below throws, later calls still return here and nothing is
        // retried.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // The groups run in this fixed order, and the event bus hookups and the remap follow only
        // after all sixteen have returned.
        BlueprintActionNotifyNodes.register();
        BlueprintActionMarkerNodes.register();
        BlueprintActionControlNodes.register();
        NpcDataNodes.register();
        NpcEntityStateNodes.register();
        NpcTargetNodes.register();
        NpcRotationNodes.register();
        NpcFactionNodes.register();
        PlayerControlNodes.register();
        PlayerInputEventNodes.register();
        PlayerGameplayTagNodes.register();
        PlayerSkillControlNodes.register();
        PlayerCameraNodes.register();
        CombatReactionNodes.register();
        WorldEntityEffectNodes.register();
        WorldArrowNodes.register();
        // The services behind the freeze, outline and damage cancellation nodes act on game events.
        NeoForge.EVENT_BUS.register(EntityFreezeService.INSTANCE);
        // Registering an instance subscribes that object's own event handler methods, so each
        // service receives events through its INSTANCE singleton.
        NeoForge.EVENT_BUS.register(EntityOutlineEffectService.INSTANCE);
        NeoForge.EVENT_BUS.register(IncomingDamageCancellationService.INSTANCE);
        // This runs last, so every node registered above already exists when it is applied.
        MgmcNodeCategoryRemapper.apply();
    }
}
