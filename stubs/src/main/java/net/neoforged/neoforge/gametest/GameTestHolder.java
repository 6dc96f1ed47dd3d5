// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder: marks a class whose
// @GameTest methods belong to a mod's game tests, under the given namespace.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
