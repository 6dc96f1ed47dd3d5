// Stand-in for NeoForge's net.neoforged.fml.common.Mod: marks a mod's entry class; the host
// constructs it with the mod's event bus and its ModContainer.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
