// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program, by name.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    public String getName() { return name; }

    public void apply() {}

    public void clear() {}

    @Override
    public void close() {}
}
