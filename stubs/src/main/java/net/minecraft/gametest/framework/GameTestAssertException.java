// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException: thrown by a
// GameTestHelper assertion or fail(); it fails the running game test with its message.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
