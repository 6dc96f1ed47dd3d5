// Stand-in for NeoForge's mod loading (net.neoforged.fml.loading): constructs the @Mod classes
// found on the class path, each with its own mod event bus and ModContainer, registers the
// @EventBusSubscriber classes, and posts the registration events to the mods' buses. As in a game
// process, the mods load once per JVM, as one side.
package net.neoforged.fml.loading;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ModLoader {
    /** The mod classes the host looks for, in load order. */
    public static final List<String> MOD_CLASSES = List.of("cn.tallenia.spark_core.SparkCore", "cn.velvatec.npc.DbeNpc");

    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String SUBSCRIBER = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, String> packages = new LinkedHashMap<>();
    private final Map<String, String> classes = new LinkedHashMap<>();
    private final List<Object> instances = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Set<Class<?>> gameTests = new LinkedHashSet<>();
    private final Dist dist;

    private static ModLoader current;

    private ModLoader(Dist dist) {
        this.dist = dist;
    }

    /**
     * Loads the mods as the given side and runs their registration (registries, entity attributes,
     * payload handlers, game tests, and on a client key mappings, menu screens and entity
     * renderers); later calls hand back the same loader.
     */
    public static synchronized ModLoader start(Dist dist) {
        if (current != null) {
            if (current.dist != dist) throw new IllegalStateException("The mods are already loaded as " + current.dist + " in this JVM");
            return current;
        }
        StandInMixins.install(dist);
        ModLoader loader = new ModLoader(dist);
        loader.load();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) loader.postModBus(new RegisterEvent(registry.key(), registry));
        loader.postModBus(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.ATTACHMENT_TYPES));
        loader.postModBus(new EntityAttributeCreationEvent());
        loader.postModBus(new RegisterPayloadHandlersEvent());
        loader.postModBus(new RegisterGameTestsEvent(loader.gameTests));
        if (dist.isClient()) {
            loader.postModBus(new RegisterKeyMappingsEvent(loader.keyMappings));
            loader.postModBus(new RegisterMenuScreensEvent());
            loader.postModBus(new EntityRenderersEvent.RegisterRenderers(Minecraft.getInstance().getEntityRenderDispatcher()));
        }
        current = loader;
        return loader;
    }

    /** The key bindings the mods registered (a client's key mappings). */
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }

    /** The classes holding the mods' game tests. */
    public Set<Class<?>> getGameTests() {
        return gameTests;
    }

    /** Constructs each mod class that is on the class path. */
    private void load() {
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : MOD_CLASSES) {
            Class<?> modClass;
            try {
                modClass = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                LOGGER.info("Mod class {} is not in this build; skipped", name);
                continue;
            }
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) throw new IllegalStateException(name + " has no @Mod annotation");
            IEventBus bus = new EventBus(mod.value());
            ModContainer container = new ModContainer(mod.value(), bus);
            ModList.get().add(container);
            mods.put(mod.value(), container);
            packages.put(mod.value(), modClass.getPackageName());
            classes.put(mod.value(), name);
        }
        for (ModContainer container : mods.values()) {
            instances.add(construct(classes.get(container.getModId()), loader, container));
            LOGGER.info("Loaded mod {}", container.getModId());
        }
        registerSubscribers(loader);
    }

    private static Object construct(String name, ClassLoader loader, ModContainer container) {
        try {
            Class<?> modClass = Class.forName(name, true, loader);
            // Unlike NeoForge, which requires exactly one public constructor, each public
            // constructor is tried in turn. The first one whose parameters are all IEventBus,
            // ModContainer or Dist, in any order, is called. A no-argument constructor also fits.
            for (Constructor<?> constructor : modClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean fits = true;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == IEventBus.class) args[i] = container.getEventBus();
                    else if (types[i] == ModContainer.class) args[i] = container;
                    else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
                    else fits = false;
                }
                if (fits) return constructor.newInstance(args);
            }
            throw new IllegalStateException(name + " has no constructor taking (IEventBus, ModContainer)");
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("constructing mod " + container.getModId() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("constructing mod " + container.getModId() + " failed", e);
        }
    }

    public Map<String, ModContainer> getMods() {
        return mods;
    }

    /** Posts an event on every loaded mod's bus, in load order. */
    public <T extends Event> T postModBus(T event) {
        for (ModContainer container : mods.values()) container.getEventBus().post(event);
        return event;
    }

    /**
     * Registers each class marked @EventBusSubscriber that belongs to a loaded mod and to this
     * side: a Kotlin object by its instance, any other class by its static methods.
     */
    private void registerSubscribers(ClassLoader loader) {
        for (String className : classesMarked(loader)) {
            Class<?> type;
            try {
                type = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)) continue;
            // An empty modid is matched by package prefix here, where NeoForge takes the mod of
            // the file the class sits in. For example, the @Mod class
            // cn.tallenia.spark_core.SparkCore gives the root cn.tallenia, so a subscriber named
            // cn.tallenia.x.Y goes to that mod. A class under no loaded mod's root gives null and
            // is skipped.
            String modId = subscriber.modid().isEmpty() ? owningMod(className) : subscriber.modid();
            ModContainer container = modId == null ? null : mods.get(modId);
            if (container == null) continue;
            IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS;
            bus.register(kotlinObject(type));
        }
    }

    /** The mod whose root package (the parent of its @Mod class's package) holds the class. */
    private String owningMod(String className) {
        for (Map.Entry<String, String> entry : packages.entrySet()) {
            if (className.startsWith(rootPackage(entry.getValue()) + ".")) return entry.getKey();
        }
        return null;
    }

    private static String rootPackage(String modPackage) {
        int dot = modPackage.lastIndexOf('.');
        return dot < 0 ? modPackage : modPackage.substring(0, dot);
    }

    private static Object kotlinObject(Class<?> type) {
        try {
            Field instance = type.getDeclaredField("INSTANCE");
            if (instance.getType() == type) return instance.get(null);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // not a Kotlin object: its static methods are the listeners
        }
        return type;
    }

    /** Names of the classes under the mods' root packages whose bytes name @EventBusSubscriber. */
    private List<String> classesMarked(ClassLoader loader) {
        List<String> found = new ArrayList<>();
        for (String modPackage : packages.values()) {
            String folder = rootPackage(modPackage).replace('.', '/');
            try {
                for (URL url : java.util.Collections.list(loader.getResources(folder))) {
                    if (url.getProtocol().equals("file")) {
                        Path root = Paths.get(url.toURI());
                        try (Stream<Path> files = Files.walk(root)) {
                            for (Path file : (Iterable<Path>) files::iterator) {
                                if (file.toString().endsWith(".class") && marked(Files.readAllBytes(file))) {
                                    found.add(className(folder + "/" + root.relativize(file).toString().replace(java.io.File.separatorChar, '/')));
                                }
                            }
                        }
                    } else if (url.getProtocol().equals("jar")) {
                        JarURLConnection connection = (JarURLConnection) url.openConnection();
                        try (JarFile jar = connection.getJarFile()) {
                            for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                                if (entry.getName().startsWith(folder + "/") && entry.getName().endsWith(".class")) {
                                    try (InputStream in = jar.getInputStream(entry)) {
                                        if (marked(in.readAllBytes())) found.add(className(entry.getName()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("scanning " + folder + " for @EventBusSubscriber failed", e);
            }
        }
        return found;
    }

    private static boolean marked(byte[] classBytes) {
        // Unlike NeoForge's annotation scan data, this is a plain text search of the class bytes
        // for the annotation's type descriptor. ISO-8859-1 maps each byte to one char, so the
        // ASCII descriptor matches byte for byte. A class that only mentions the type somewhere is
        // also picked up, but registerSubscribers then reads the real annotation and drops it.
        return new String(classBytes, StandardCharsets.ISO_8859_1).contains(SUBSCRIBER);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
