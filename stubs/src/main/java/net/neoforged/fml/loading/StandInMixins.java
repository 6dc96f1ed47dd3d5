// Stand-in for the game loader's mixin support (NeoForge's launcher applies the mods' mixins to the
// game's classes as they load): reads the mixin configurations the mods' META-INF/neoforge.mods.toml
// name ([[mixins]] config = "...") from the class path and, through
// a class-file transformer installed with a Java agent, hands each class the host's class loader
// loads to Mixin's transformer. A class loaded before can't take its mixins any more; as linking
// StandInServer already loads Entity and LivingEntity, the host starts through this class's main,
// which then starts StandInServer (arguments as StandInServer's). ModLoader.start installs it too
// (for hosts started in-process), then with a warning naming the targets that loaded too early.
// The classes Mixin generates for a transformed class (a mixin's inner classes, copied under the
// target's name), which the game's loader defines when they are asked for, are defined in the
// host's class loader as their target is transformed.
package net.neoforged.fml.loading;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.neoforged.api.distmarker.Dist;
import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInMixins {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInMixins.class);
    private static Dist side;

    private StandInMixins() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        install(List.of(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        StandInServer.main(args);
    }

    /**
     * Starts Mixin for the given side with the mods' configurations and applies it to every class loaded from now on;
     * once a JVM (a later call keeps the first side: a client's mixins target client classes only, so a client install
     * serves a server too).
     */
    public static synchronized void install(Dist dist) {
        if (side != null) {
            if (side != dist && !side.isClient()) LOGGER.warn("Mixins are already applied as {}: the client's mixins stay off", side);
            return;
        }
        side = dist;
        ClassLoader hostLoader = StandInMixins.class.getClassLoader();
        List<String> names = configNames(hostLoader);
        MixinBootstrap.init();
        for (String name : names) Mixins.addConfiguration(name);
        // Selecting the configurations takes them out of Mixin's registry: keep them to name their targets later.
        List<Config> configs = new ArrayList<>(Mixins.getConfigs());
        MixinEnvironment.getDefaultEnvironment().setSide(dist.isClient() ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin's environment did not reach its default phase", e);
        }
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        Instrumentation instrumentation = ByteBuddyAgent.install();
        Method defineClass;
        try {
            // ClassLoader.defineClass is protected in java.lang: opened to the host, as the game's loader defines its classes itself.
            instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                    Map.of("java.lang", Set.of(StandInMixins.class.getModule())), Set.of(), Map.of());
            defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            defineClass.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the host's class loader can't define Mixin's generated classes", e);
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            private boolean checked;

            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != hostLoader || redefined != null || className == null || className.startsWith("org/spongepowered/")
                        || className.startsWith("org/objectweb/asm/") || className.startsWith("com/llamalad7/mixinextras/")) return null;
                String name = className.replace('/', '.');
                try {
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    if (!checked && configs.stream().allMatch(Config::isVisited)) {
                        // The first class selected the configurations: their targets are known now.
                        checked = true;
                        warnLoadedTargets(configs, instrumentation, hostLoader);
                    }
                    if (transformed == bytes) return null;
                    defineGeneratedClasses(transformer, defineClass, transformed, loader, domain);
                    return transformed;
                } catch (Throwable e) {
                    LOGGER.error("Applying mixins to {} failed", name, e);
                    return null;
                }
            }
        });
        LOGGER.info("Mixins applied as {} from {}", side, names);
    }

    /** Defines each class the transformed bytes name that the class path lacks and Mixin's transformer generates. */
    private static void defineGeneratedClasses(IMixinTransformer transformer, Method defineClass, byte[] bytes, ClassLoader loader,
                                               ProtectionDomain domain) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            // 7: a CONSTANT_Class entry, whose name is the Utf8 entry it points at.
            if (offset == 0 || reader.readByte(offset - 1) != 7) continue;
            String name = reader.readUTF8(offset, buffer);
            if (name.startsWith("[") || loader.getResource(name + ".class") != null) continue;
            String className = name.replace('/', '.');
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), className);
            if (generated != null) defineClass.invoke(loader, className, generated, 0, generated.length, domain);
        }
    }

    /** The mixin configurations named in the [[mixins]] tables of each META-INF/neoforge.mods.toml on the class path. */
    private static List<String> configNames(ClassLoader loader) {
        List<String> names = new ArrayList<>();
        try {
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                    boolean mixins = false;
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.trim();
                        // A line scan, not a TOML parser as in NeoForge's loader: only a config =
                        // "..." on one line inside a [[mixins]] table is taken, so a single-quoted
                        // value, a value split over lines or an inline table is missed.
                        if (line.startsWith("[")) mixins = line.equals("[[mixins]]");
                        else if (mixins && line.startsWith("config")) names.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("reading the mods' neoforge.mods.toml failed", e);
        }
        return names;
    }

    private static void warnLoadedTargets(List<Config> configs, Instrumentation instrumentation, ClassLoader hostLoader) {
        Set<String> targets = new HashSet<>();
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) targets.add(target.replace('/', '.'));
        }
        for (Class<?> loaded : instrumentation.getInitiatedClasses(hostLoader)) {
            if (targets.contains(loaded.getName())) LOGGER.warn("{} was loaded before the mixins were installed: its mixins are not applied", loaded.getName());
        }
    }
}
