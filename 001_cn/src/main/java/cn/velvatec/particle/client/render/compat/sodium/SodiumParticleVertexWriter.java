package cn.velvatec.particle.client.render.compat.sodium;

/**
 * Sodium 兼容层占位类，暂无实现。
 */
public class SodiumParticleVertexWriter {
}
