// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest: marks a static method taking a
// GameTestHelper as one game test, built on the named structure template and failed when it has
// not succeeded within timeoutTicks.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    int timeoutTicks() default 100;
}
