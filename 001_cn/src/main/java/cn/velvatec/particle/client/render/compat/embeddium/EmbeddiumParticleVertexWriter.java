package cn.velvatec.particle.client.render.compat.embeddium;

/**
 * Embeddium 兼容层占位类，暂无实现。
 */
public class EmbeddiumParticleVertexWriter {
}
