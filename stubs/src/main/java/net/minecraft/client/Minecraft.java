// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client: its level, player, screen, options, camera and
// window. The stand-in runs no render loop; whoever runs the client sets the level and player and calls tick().
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory;
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final Window window = new Window();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Entity cameraEntity;
    private boolean windowActive = true;
    private volatile Thread clientThread;

    public Minecraft(File gameDirectory) { this.gameDirectory = gameDirectory; }

    public static synchronized Minecraft getInstance() {
        // Made on first call, in the dbe.gameDir folder; Minecraft's getInstance only returns the
        // instance its constructor set.
        if (instance == null) {
            instance = new Minecraft(new File(System.getProperty("dbe.gameDir", "run")));
            com.github.exopandora.shouldersurfing.client.ShoulderSurfing.getInstance().init(); // Shoulder Surfing starts once Minecraft is constructed
        }
        return instance;
    }

    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(new ItemInHandRenderer(), entityModels, modelManager);

    public MultiPlayerGameMode gameMode;
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();

    public GuiSpriteManager getGuiSprites() { return guiSprites; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public ModelManager getModelManager() { return modelManager; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public Window getWindow() { return window; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    public DeltaTracker getTimer() { return timer; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    public boolean isWindowActive() { return windowActive; }

    public void setWindowActive(boolean active) { windowActive = active; }

    /**
     * Always false here; Minecraft reports whether the game is paused.
     */
    public boolean isPaused() { return false; }

    /** Whether the caller is on the client thread (the thread that last ran tick()). */
    public boolean isSameThread() { return clientThread == null || Thread.currentThread() == clientThread; }

    /** Shows a screen (null closes the current one); the old screen is told it was removed. */
    public void setScreen(Screen newScreen) {
        // No screen events are posted and the mouse is neither grabbed nor released, unlike
        // Minecraft.
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues a task for the client thread; it runs on the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * One client tick: queued tasks, the screen, the key bindings (each attack click attacks what the crosshair is on),
     * the level (between LevelTickEvent.Pre and Post), then the sound system (the camera is placed by each frame:
     * GameRenderer.renderLevel).
     */
    public void tick() {
        clientThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (screen != null) screen.tick();
        while (options.keyAttack.consumeClick()) startAttack();
        if (level != null) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(true, level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(true, level));
        }
        soundManager.tick(false);
    }

    /**
     * A left click: the entity the crosshair is on is attacked; a click on nothing posts PlayerInteractEvent.LeftClickEmpty
     * (the stand-in level has no blocks to break, so a block hit counts as nothing). The hand swings either way.
     */
    private void startAttack() {
        if (hitResult == null || player == null || gameMode == null) return;
        // Unlike NeoForge, no InteractionKeyMappingTriggered event is posted, a block hit starts
        // no breaking and a miss resets no attack strength.
        if (hitResult instanceof EntityHitResult entityHit) {
            gameMode.attack(player, entityHit.getEntity());
        } else {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
        }
        player.swing(InteractionHand.MAIN_HAND);
    }
}
