// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterGameTestsEvent: posted on each mod's
// bus at start; listeners register the classes holding their @GameTest methods, which the host
// keeps as the game's test classes.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

import java.util.Set;

public class RegisterGameTestsEvent extends Event {
    private final Set<Class<?>> testClasses;

    public RegisterGameTestsEvent(Set<Class<?>> testClasses) {
        this.testClasses = testClasses;
    }

    public void register(Class<?> testClass) {
        testClasses.add(testClass);
    }
}
