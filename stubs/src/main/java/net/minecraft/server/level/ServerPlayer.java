// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server. System messages sent to
// it are kept in order (the stand-in host prints them); its permission level comes from the server's operator list.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.PayloadChannel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final ClientInformation clientInformation;
    private GameType gameMode = GameType.SURVIVAL;
    /** The system messages this player was sent, oldest first; whoever shows them takes them out. */
    public final List<Component> systemMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.clientInformation = clientInformation;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    private int containerCounter;

    /**
     * Opens the provider's menu for this player; the extra data is written for the menu type's client side, and the
     * player's client (when it runs in this process) opens the menu's screen.
     */
    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /**
     * No container-open event is posted here, unlike NeoForge, which posts one when a menu opens.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraDataWriter.accept(extraData);
        containerMenu = menu;
        if (this == PayloadChannel.clientPlayer) openOnClient(menu.getType(), containerCounter, provider.getDisplayName(), extraData);
        return OptionalInt.of(containerCounter);
    }

    /**
     * As the game's open-screen packet does: the player's client makes its menu with the type's client side (from the
     * extra data) and shows the screen MenuScreens has for the type, on the client's next tick.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openOnClient(MenuType type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player == null) return;
            AbstractContainerMenu clientMenu = type.create(containerId, minecraft.player.getInventory(), extraData);
            Screen screen = MenuScreens.create(type, clientMenu, minecraft.player.getInventory(), title);
            if (screen == null) return;
            minecraft.player.containerMenu = clientMenu;
            minecraft.setScreen(screen);
        });
    }

    /** Closes the open menu; the player's client (when it runs in this process) closes the menu's screen, as the game's close packet makes it. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
        if (this == PayloadChannel.clientPlayer) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.execute(() -> {
                if (minecraft.screen instanceof AbstractContainerScreen<?>) minecraft.setScreen(null);
            });
        }
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public ClientInformation clientInformation() { return clientInformation; }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /**
     * overlay is ignored in this stub, so action-bar messages are kept with chat ones; Minecraft
     * shows them above the hotbar.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        synchronized (systemMessages) {
            systemMessages.add(message);
        }
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    @Override
    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    public GameType gameMode() { return gameMode; }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.invulnerable = abilities.mayfly;
        return true;
    }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }
}
