// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.client.ShoulderSurfing: the mod's client part.
// The host starts it once the game's Minecraft is constructed (init), when Shoulder Surfing is installed (system
// property dbe.shoulderSurfing=true): it is then listed among the loaded mods, reads the plugin files
// (shouldersurfing_plugin.json at the root of each mod's resources: the plugin classes in the array "entrypoints"),
// creates each plugin and lets it register its handlers on the plugin event bus, ticks with the client and takes the
// perspective key (F5). It keeps the perspective: the shoulder view (detached behind the player, placed by the camera)
// or a vanilla camera type.
package com.github.exopandora.shouldersurfing.client;

import com.github.exopandora.shouldersurfing.api.client.Perspective;
import com.github.exopandora.shouldersurfing.api.event.IEventBus;
import com.github.exopandora.shouldersurfing.api.plugin.IShoulderSurfingPlugin;
import com.github.exopandora.shouldersurfing.config.Config;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ShoulderSurfing {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShoulderSurfing.class);
    private static final ShoulderSurfing INSTANCE = new ShoulderSurfing();
    private static final int KEY_F5 = 294;

    private final ShoulderSurfingCamera camera = new ShoulderSurfingCamera();
    private final PluginEventBus pluginBus = new PluginEventBus();
    private boolean shoulderSurfing;
    private boolean started;

    public static ShoulderSurfing getInstance() {
        return INSTANCE;
    }

    /** Starts the mod (see above) when it is installed; later calls do nothing. */
    public synchronized void init() {
        if (started || !Boolean.getBoolean("dbe.shoulderSurfing")) return;
        started = true;
        ModList.get().add(new ModContainer("shouldersurfing", new EventBus("shouldersurfing")));
        loadPlugins();
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, event -> tick());
        NeoForge.EVENT_BUS.addListener(InputEvent.Key.class, event -> {
            if (event.getKey() == KEY_F5 && event.getAction() == 1 && Minecraft.getInstance().screen == null) togglePerspective();
        });
    }

    private void loadPlugins() {
        ClassLoader loader = ShoulderSurfing.class.getClassLoader();
        try {
            for (URL file : Collections.list(loader.getResources("shouldersurfing_plugin.json"))) {
                try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement entrypoint : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("entrypoints")) {
                        IShoulderSurfingPlugin plugin = (IShoulderSurfingPlugin) Class.forName(entrypoint.getAsString(), true, loader)
                                .getDeclaredConstructor().newInstance();
                        plugin.register(pluginBus);
                        LOGGER.info("Shoulder Surfing plugin {} registered", entrypoint.getAsString());
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("loading the Shoulder Surfing plugins failed", e);
        }
    }

    public ShoulderSurfingCamera getCamera() {
        return camera;
    }

    public boolean isShoulderSurfing() {
        return shoulderSurfing;
    }

    /** The perspective key: the next perspective after the present one. */
    public void togglePerspective() {
        Perspective current = shoulderSurfing ? Perspective.SHOULDER_SURFING
                : Perspective.valueOf(Minecraft.getInstance().options.getCameraType().name());
        changePerspective(current.next(Config.CLIENT));
    }

    /** Switches to a perspective; entering the shoulder view starts its camera afresh. */
    public void changePerspective(Perspective perspective) {
        boolean entering = perspective == Perspective.SHOULDER_SURFING && !shoulderSurfing;
        shoulderSurfing = perspective == Perspective.SHOULDER_SURFING;
        Minecraft.getInstance().options.setCameraType(shoulderSurfing ? CameraType.THIRD_PERSON_BACK : CameraType.valueOf(perspective.name()));
        if (entering) camera.resetState();
    }

    /** One client tick: the shoulder view stays detached (first person while the game asks for it), and the camera ticks. */
    public void tick() {
        if (shoulderSurfing) {
            Minecraft.getInstance().options.setCameraType(EventHooks.isTemporaryFirstPerson() ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
        }
        camera.tick();
    }

    /** The registered handlers of one kind, highest priority first. */
    <H> List<H> handlers(Class<H> type) {
        return pluginBus.handlers(type);
    }

    /** The bus the plugins register their handlers on, each with a priority. */
    private static final class PluginEventBus implements IEventBus {
        private final List<Map.Entry<Integer, Object>> handlers = new ArrayList<>();

        @Override
        public synchronized void register(int priority, Object handler) {
            handlers.add(Map.entry(priority, handler));
            handlers.sort((a, b) -> Integer.compare(b.getKey(), a.getKey()));
        }

        synchronized <H> List<H> handlers(Class<H> type) {
            List<H> found = new ArrayList<>();
            for (Map.Entry<Integer, Object> entry : handlers) {
                if (type.isInstance(entry.getValue())) found.add(type.cast(entry.getValue()));
            }
            return found;
        }
    }
}
