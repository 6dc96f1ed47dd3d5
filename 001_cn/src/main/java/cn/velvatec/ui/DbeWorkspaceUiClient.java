/*
 * Binds a configurable key that toggles the workspace screen on the client. With no screen open,
 * presses arrive through the key mapping and are handled in the client tick. With a screen open,
 * the screen's key events are intercepted at highest priority and cancelled, so the screen does
 * not also react. The static workspaceKeyDown flag links both paths so that one physical press
 * toggles only once. Each tick also hands the current screen to
 * DbeWorkspaceScreen.maintainRetainedWorkspace before any key handling.
 */
package cn.velvatec.ui;

import cn.velvatec.ui.workspace.DbeWorkspaceScreen;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

@OnlyIn(Dist.CLIENT)
public final class DbeWorkspaceUiClient {

    /**
     * Universal conflict context keeps the mapping active both in game and inside screens.
     */
    private static final KeyMapping OPEN_WORKSPACE = new KeyMapping(
            "key.dbe_npc.open_pack_manager",
            KeyConflictContext.UNIVERSAL,
            InputConstants.Type.KEYSYM,
            297,
            "key.categories.dbe_npc"
    );

    /**
     * True while the bound key is known to be held since it last toggled; further press events are
     * ignored until a release event or a tick sees the key up.
     */
    private static boolean workspaceKeyDown;

    private DbeWorkspaceUiClient() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(DbeWorkspaceUiClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.register(DbeWorkspaceUiClient.class);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_WORKSPACE);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        DbeWorkspaceScreen.maintainRetainedWorkspace(minecraft.screen);
        // Clears the flag once the key is physically up, which covers releases that happened when
        // no screen was open to send a KeyReleased event.
        if (workspaceKeyDown && !isWorkspaceKeyDown(minecraft)) {
            workspaceKeyDown = false;
        }
        while (OPEN_WORKSPACE.consumeClick()) {
            // Recording the physical state stops the screen just opened from toggling again on
            // repeat press events from the same hold.
            workspaceKeyDown = isWorkspaceKeyDown(minecraft);
            toggleWorkspace(minecraft);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        InputConstants.Key key = InputConstants.getKey(event.getKeyCode(), event.getScanCode());
        if (!OPEN_WORKSPACE.isActiveAndMatches(key)) {
            return;
        }

        // The event is cancelled even when the press is ignored, so the open screen never receives
        // the key as input.
        event.setCanceled(true);
        if (workspaceKeyDown) {
            return;
        }
        workspaceKeyDown = true;
        toggleWorkspace(Minecraft.getInstance());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenKeyReleased(ScreenEvent.KeyReleased.Pre event) {
        if (!OPEN_WORKSPACE.matches(event.getKeyCode(), event.getScanCode())) {
            return;
        }
        workspaceKeyDown = false;
        event.setCanceled(true);
    }

    private static void toggleWorkspace(Minecraft minecraft) {
        if (minecraft.screen instanceof DbeWorkspaceScreen workspace) {
            workspace.requestClose();
            return;
        }
        // While a retained workspace child screen is shown, the key does nothing.
        if (DbeWorkspaceScreen.isRetainedWorkspaceChild(minecraft.screen)) {
            return;
        }
        minecraft.setScreen(new DbeWorkspaceScreen(minecraft.screen));
    }

    private static boolean isWorkspaceKeyDown(Minecraft minecraft) {
        InputConstants.Key key = OPEN_WORKSPACE.getKey();
        // Only keyboard bindings can be polled this way; a mapping bound to any other input type
        // always reads as not held.
        return key.getType() == InputConstants.Type.KEYSYM
                && InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key.getValue());
    }
}
