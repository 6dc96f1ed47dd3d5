package cn.velvatec.particle.client;

import cn.velvatec.particle.common.data.ParticleEffectDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class ParticleDefinitionLoader {

	private static final ParticleDefinitionLoader INSTANCE = new ParticleDefinitionLoader();

	/**
	 * Concurrent map so lookups from other threads do not fail while definitions are replaced.
	 */
	private final Map<ResourceLocation, ParticleEffectDefinition> definitions = new ConcurrentHashMap<>();

	private ParticleDefinitionLoader() {
	}

	public static ParticleDefinitionLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * 按 ID 获取特效定义
	 *
	 * @param id 特效 ID
	 * @return 特效定义，未找到返回 null
	 */
	@Nullable
	public ParticleEffectDefinition getDefinition(final ResourceLocation id) {
		return this.definitions.get(id);
	}

	/**
	 * 重新加载所有特效定义
	 *
	 * @param newDefinitions 新的定义映射
	 */
	public void reload(final Map<ResourceLocation, ParticleEffectDefinition> newDefinitions) {
		// Clear then putAll is not atomic; a reader in between may see an empty or partial map.
		this.definitions.clear();
		this.definitions.putAll(newDefinitions);
	}

	/**
	 * 注册单个特效定义（覆盖已存在的同 ID 定义）
	 *
	 * @param id  特效 ID
	 * @param def 特效定义
	 */
	public void register(final ResourceLocation id, final ParticleEffectDefinition def) {
		this.definitions.put(id, def);
	}

	/**
	 * 获取所有已加载的特效定义
	 *
	 * @return 特效定义表本身的引用
	 */
	public Map<ResourceLocation, ParticleEffectDefinition> getAllDefinitions() {
		// Returns the live map, so callers' changes affect every later lookup.
		return this.definitions;
	}

	/**
	 * 清空所有已加载的特效定义
	 */
	public void clear() {
		this.definitions.clear();
	}

}
