// Stand-in for NeoForge's mod loading (net.neoforged.fml.loading): constructs the @Mod classes
// found on the class path, each with its own mod event bus and ModContainer, registers the
// @EventBusSubscriber classes, and posts events to the mods' buses.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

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
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ModLoader {
    /** The mod classes the host looks for, in load order. */
    public static final List<String> MOD_CLASSES = List.of("cn.tallenia.spark_core.SparkCore", "cn.velvatec.npc.DbeNpc");

    private static final String SUBSCRIBER = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, String> packages = new LinkedHashMap<>();
    private final Map<String, String> classes = new LinkedHashMap<>();
    private final List<Object> instances = new ArrayList<>();

    /** Constructs each mod class that is on the class path, as the given side. */
    public void load(Dist dist) {
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : MOD_CLASSES) {
            Class<?> modClass;
            try {
                modClass = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                System.out.println("[host] mod class " + name + " is not in this build; skipped");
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
            System.out.println("[host] loaded mod " + container.getModId());
        }
        registerSubscribers(loader, dist);
    }

    private static Object construct(String name, ClassLoader loader, ModContainer container) {
        try {
            Class<?> modClass = Class.forName(name, true, loader);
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
    private void registerSubscribers(ClassLoader loader, Dist dist) {
        for (String className : classesMarked(loader)) {
            Class<?> type;
            try {
                type = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)) continue;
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
        return new String(classBytes, StandardCharsets.ISO_8859_1).contains(SUBSCRIBER);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
