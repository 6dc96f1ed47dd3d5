/*
 * Keeps the client's live particle emitters, both standalone ones and groups whose members move,
 * bind and die together. Add and remove calls only queue work in pendingAdd and pendingRemove,
 * which tick drains before advancing emitters, so the emitters map is otherwise changed only by
 * expiry removal and clear. Lookups also scan pendingAdd, so a just-queued emitter can already be
 * transformed, bound or stopped. Each group id maps to immutable member records (emitter id, local
 * matrix, whether it follows group transforms), and transform, binding and stop calls fan out
 * through them. At the end of each tick, groups with no member left in the map or queue are
 * dropped.
 */
package cn.velvatec.particle.client;

import cn.velvatec.particle.common.ParticleEmitterInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * 客户端粒子发射器管理器
 *
 * 存储所有活跃的粒子发射器实例，提供实例形式(非static)的tick接口。
 *
 * 单体实例通过 {@link #add(ParticleEmitterInstance)} 逐个持有；
 * 聚合特效（多个发射器组成的整体）通过 {@link #addGroup(UUID, List)} 作为整体持有，
 * 保持整体位移/缩放/旋转、整体销毁。
 *
 * 线程安全性:
 * - 增删先进入并发队列，在 tick 中统一放入/移出管理器
 * - 使用ConcurrentHashMap保护增删并发访问
 */
public class ParticleEmitterManager {

        /**
         * 聚合特效中的一个成员：发射器实例 + 相对effectRoot的局部变换矩阵。
         */
        public record GroupMember(ParticleEmitterInstance emitter, Matrix4f localTransform) {
                public GroupMember {
                        // Copies the matrix so that later changes to the caller's Matrix4f cannot
                        // alter the stored local transform.
                        localTransform = new Matrix4f(localTransform);
                }
        }

        /**
         * transformWithGroup is true for members given to addGroup and for a parent root created
         * by addChild, and false for children added by addChild, which updateTransform and
         * bindEntity then skip.
         */
        private record ManagedGroupMember(UUID emitterId, Matrix4f localTransform, boolean transformWithGroup) {
        }

    /**
     * Single shared instance; the private constructor prevents others.
     */
    private static final ParticleEmitterManager INSTANCE = new ParticleEmitterManager();

    /** 当前活跃的所有粒子发射器实例 (UUID -> emitter) */
    private final Map<UUID, ParticleEmitterInstance> emitters = new ConcurrentHashMap<>();

        /** groupInstanceId -> 聚合特效成员（含相对变换矩阵，用于联动移动/缩放/旋转） */
        private final Map<UUID, List<ManagedGroupMember>> groups = new ConcurrentHashMap<>();

    /** 待添加的emitter(tick开始时取出) */
    private final ConcurrentLinkedQueue<ParticleEmitterInstance> pendingAdd = new ConcurrentLinkedQueue<>();

    /** 待移除的emitter UUID(tick中统一移除) */
    private final ConcurrentLinkedQueue<UUID> pendingRemove = new ConcurrentLinkedQueue<>();

    private ParticleEmitterManager() {
    }

    public static ParticleEmitterManager getInstance() {
        return INSTANCE;
    }

    // ==================== 逐emitter(单体)管理 ====================

    /**
     * 添加一个单体 emitter(将在下一次tick的pending队列排空时正式加入)
     *
     * @param emitter 要添加的emitter
     * @return emitter 实例 UUID
     */
    public UUID add(ParticleEmitterInstance emitter) {
        // The returned id is also the key under which the emitter appears in the emitters map once
        // tick drains the queue.
        enqueueRootEmitter(emitter);
        return emitter.getInstanceId();
    }

    /**
     * 添加一个聚合特效（多个发射器组成的整体）。
     * 按整体进行持有，整体位移/缩放/旋转会联动到组内所有成员，整体可一次性销毁。
     * 若该 ID 已有旧组：与新成员有重叠时保留旧组中未重复的成员，否则旧组成员全部移除。
     *
     * @param groupInstanceId 聚合实例 ID
     * @param members         组内成员（发射器 + 相对effectRoot的局部变换矩阵）
     * @return 聚合实例 ID
     */
    public UUID addGroup(UUID groupInstanceId, List<GroupMember> members) {
            // The matrix is copied again, so the managed record never shares its Matrix4f with the
            // GroupMember.
            List<ManagedGroupMember> managed = new ArrayList<>(members.size());
        for (GroupMember member : members) {
            member.emitter().setEffectGroupId(groupInstanceId);
                        managed.add(new ManagedGroupMember(member.emitter().getInstanceId(), new Matrix4f(member.localTransform()), true));
            enqueueRootEmitter(member.emitter());
        }
        // Merge rule by example: old group {A,B} and new members {B,C} overlap on B, so the stored
        // list is {B,C,A}, with old-only members appended after the new ones; old {A} and new {C}
        // do not overlap, so A is queued for removal and the group becomes {C}.
        List<ManagedGroupMember> previous = groups.get(groupInstanceId);
        if (previous != null) {
            boolean sameCreation = previous.stream().anyMatch(previousMember ->
                    managed.stream().anyMatch(managedMember -> managedMember.emitterId().equals(previousMember.emitterId())));
            if (sameCreation) {
                previous.stream()
                        .filter(previousMember -> managed.stream().noneMatch(managedMember ->
                                managedMember.emitterId().equals(previousMember.emitterId())))
                        .forEach(managed::add);
            } else {
                previous.forEach(managedMember -> pendingRemove.offer(managedMember.emitterId()));
            }
        }
        // The stored list is immutable, so addChild and this method replace it rather than editing
        // it.
        groups.put(groupInstanceId, List.copyOf(managed));
        return groupInstanceId;
    }

    private void enqueueRootEmitter(ParticleEmitterInstance emitter) {
        // Triggered here on queueing, not on entry into the map; children from addChild are queued
        // without this call.
        emitter.triggerInitialManualEmission();
        pendingAdd.offer(emitter);
    }

    /**
     * 将子emitter添加到现有聚合特效容器。
     * 子emitter不随组整体变换联动，并通过setEffectGroupId纳入相同整体销毁范围。
     * 若组尚不存在，则以父emitter为根新建组。
     */
    public void addChild(UUID groupInstanceId, UUID parentEmitterId, ParticleEmitterInstance child) {
        child.setEffectGroupId(groupInstanceId);
        // If there is no group yet, the parent becomes a transform-following root with an identity
        // local matrix; the parent emitter itself is not queued by this method. The child always
        // gets an identity matrix and does not follow the group.
        groups.compute(groupInstanceId, (ignored, current) -> {
            List<ManagedGroupMember> updated = new ArrayList<>();
            if (current == null) {
                updated.add(new ManagedGroupMember(parentEmitterId, new Matrix4f(), true));
            } else {
                updated.addAll(current);
            }
                        updated.add(new ManagedGroupMember(child.getInstanceId(), new Matrix4f(), false));
            return List.copyOf(updated);
        });
        pendingAdd.offer(child);
    }

    /**
     * 移除指定 UUID 的 emitter。
     * 若 id 为聚合实例 ID，整组（含所有 group 成员）一并移除；否则按单体处理。
     */
    public void remove(UUID instanceId) {
        // The group entry is dropped at once, so later calls with this id no longer resolve as a
        // group. Because tick drains pendingAdd before pendingRemove, removing an emitter that is
        // still queued for addition still takes effect in the same tick; an unknown id is
        // harmless.
        List<ManagedGroupMember> group = groups.remove(instanceId);
        if (group == null) {
            // 单体:加入移除队列,在tick中移除
            pendingRemove.offer(instanceId);
            return;
        }
        for (ManagedGroupMember member : group) {
            pendingRemove.offer(member.emitterId());
        }
    }

    public void stopEmitting(UUID instanceId) {
        // Unlike binding and transforms, this reaches every group member, including children.
        forEachEmitter(instanceId, ParticleEmitterInstance::stopEmitting);
    }

    /**
     * 获取已加入管理器（或待加入）的emitter实例。
     */
    @Nullable
    public ParticleEmitterInstance getEmitter(UUID instanceId) {
        return findEmitter(instanceId);
    }

    /**
     * 绑定实体。对聚合实例，只让随组变换的成员绑定，子emitter不参与绑定。
     */
    public void bindEntity(UUID instanceId, Entity entity) {
        bindEntity(instanceId, entity, null);
    }

    public void bindEntity(UUID instanceId, Entity entity, @Nullable String locator) {
        // locator is null when called from the two-argument overload.
        forEachTransformRoot(instanceId, emitter -> emitter.bindToEntity(entity, locator));
    }

    /**
     * 更新跟随变换。对聚合实例，随组变换的成员按缓存的相对矩阵联动，
     * 整个特效本体即可随该矩阵整体移动/缩放/旋转。
     */
    public void updateTransform(UUID instanceId, Matrix4f transform) {
        List<ManagedGroupMember> group = groups.get(instanceId);
        if (group == null) {
            ParticleEmitterInstance emitter = findEmitter(instanceId);
            if (emitter != null) {
                // A standalone emitter receives the caller's matrix object itself, not a copy.
                emitter.setFollowTransform(transform);
            }
            return;
        }
        for (ManagedGroupMember member : group) {
            if (!member.transformWithGroup()) {
                continue;
            }
            ParticleEmitterInstance emitter = findEmitter(member.emitterId());
            if (emitter != null) {
                // World transform = group transform × local transform, computed on a copy so the
                // caller's matrix is not changed by mul. Example: group translate (10,0,0) with
                // local translate (0,1,0) gives the member translate (10,1,0).
                emitter.setFollowTransform(new Matrix4f(transform).mul(member.localTransform()));
            }
        }
    }

    /**
     * 更新跟随变换（分量形式）。由位置/旋转/缩放组装矩阵后按矩阵形式更新。
     */
    public void updateTransform(UUID instanceId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        // JOML post-multiplies, giving T·R·S: points are scaled first, then rotated, then
        // translated.
        Matrix4f transform = new Matrix4f()
                .translate((float) position.x, (float) position.y, (float) position.z)
                .rotate(rotation)
                .scale((float) scale.x, (float) scale.y, (float) scale.z);
        updateTransform(instanceId, transform);
    }

    /**
     * 根据管理器id查找emitter实例。
     * 先查 emitters(已进入管理器),再查 pendingAdd(已enqueue但尚未进入管理器的);
     * 若 id 为聚合实例 ID，则返回第一个能找到的组成员。
     */
    @Nullable
    private ParticleEmitterInstance findEmitter(UUID instanceId) {
        // An id that is itself a known emitter wins over resolving it as a group id.
        ParticleEmitterInstance emitter = findEmitterDirect(instanceId);
        if (emitter != null) {
            return emitter;
        }
        List<ManagedGroupMember> group = groups.get(instanceId);
        if (group != null) {
            // Members are tried in list order, so the first one present in the map or queue is
            // returned.
            for (ManagedGroupMember member : group) {
                ParticleEmitterInstance grouped = findEmitterDirect(member.emitterId());
                if (grouped != null) {
                    return grouped;
                }
            }
        }
        return null;
    }

    @Nullable
    private ParticleEmitterInstance findEmitterDirect(UUID instanceId) {
        ParticleEmitterInstance emitter = emitters.get(instanceId);
        if (emitter != null) {
            return emitter;
        }
        // Linear scan, so the cost grows with the number of emitters queued since the last tick.
        for (ParticleEmitterInstance pending : pendingAdd) {
            if (pending.getInstanceId().equals(instanceId)) {
                return pending;
            }
        }
        return null;
    }

    /**
     * 对聚合实例遍历全部成员执行动作；单体则直接调用。
     */
    private void forEachEmitter(UUID instanceId, Consumer<ParticleEmitterInstance> action) {
        List<ManagedGroupMember> group = groups.get(instanceId);
        if (group == null) {
            ParticleEmitterInstance emitter = findEmitter(instanceId);
            if (emitter != null) {
                action.accept(emitter);
            }
            return;
        }
        for (ManagedGroupMember member : group) {
            ParticleEmitterInstance emitter = findEmitter(member.emitterId());
            if (emitter != null) {
                action.accept(emitter);
            }
        }
    }

    private void forEachTransformRoot(UUID instanceId, Consumer<ParticleEmitterInstance> action) {
        List<ManagedGroupMember> group = groups.get(instanceId);
        if (group == null) {
            ParticleEmitterInstance emitter = findEmitter(instanceId);
            if (emitter != null) {
                action.accept(emitter);
            }
            return;
        }
        for (ManagedGroupMember member : group) {
            // Skips children, so only transform-following members receive the action.
            if (!shouldApplyBinding(member.transformWithGroup())) {
                continue;
            }
            ParticleEmitterInstance emitter = findEmitter(member.emitterId());
            if (emitter != null) {
                action.accept(emitter);
            }
        }
    }

    static boolean shouldApplyBinding(boolean transformWithGroup) {
        return transformWithGroup;
    }

    static boolean shouldRemoveGroup(List<UUID> memberIds, Predicate<UUID> isKnown) {
        // Returns true when no id is known, which includes an empty member list.
        return memberIds.stream().noneMatch(isKnown);
    }

    // ==================== 渲染接口 ====================

    /**
     * 获取所有活跃(在管理器中且isActive)的emitter列表，供渲染器遍历。
     */
    public List<ParticleEmitterInstance> getActiveEmitters() {
        // Returns a new list, so the renderer can iterate it while the map changes; pending
        // emitters are not included.
        return emitters.values()
                .stream()
                .filter(ParticleEmitterInstance::isActive)
                .collect(Collectors.toList());
    }

    // ==================== Tick ====================

    /**
     * 实例 tick 接口。驱动 emitter 的粒子 spawn 决策与年龄推进，
     * 以及管理器的有效性检查（过期移除 + 无成员存在的 group 移除）。
     */
    public void tick(Level level, float tickDt) {
        // 排空 pendingAdd/pendingRemove 前，先推进待处理的播放请求
        ClientParticleEffectPlayer.tickPending(level);

        // 1. 排空待添加emitter,放入管理器
        ParticleEmitterInstance pending;
        // Emitters queued by tickPending just above therefore enter the map in this same tick.
        while ((pending = pendingAdd.poll()) != null) {
            emitters.put(pending.getInstanceId(), pending);
        }

        // 排空待移除
        UUID removeId;
        while ((removeId = pendingRemove.poll()) != null) {
            emitters.remove(removeId);
        }

        // 2. 逐个驱动 emitter 的 tick（年龄推进、粒子 spawn）
        for (ParticleEmitterInstance emitter : emitters.values()) {
            // Emitters already expired are not ticked and are removed in the next step.
            if (!emitter.isExpired()) {
                emitter.tick(level, tickDt);
            }
        }

        // 3. 移除已过期 emitter
        emitters.values().removeIf(ParticleEmitterInstance::isExpired);

        // 4. 清理已无任何有效成员 emitter 的聚合 group 映射
        groups.entrySet()
                .removeIf(entry -> shouldRemoveGroup(
                        entry.getValue().stream().map(ManagedGroupMember::emitterId).toList(),
                        memberId -> findEmitterDirect(memberId) != null));
    }

    /**
     * 获取当前管理器中的emitter数量
     */
    public int getEmitterCount() {
        // Counts only emitters in the map; queued ones are not included.
        return emitters.size();
    }

    /**
     * 清空所有emitter
     */
    public void clear() {
        // 同步清空待处理的播放请求
        ClientParticleEffectPlayer.clearPending();
        // Clearing the queues too ensures that no earlier add or remove is applied on the next
        // tick.
        emitters.clear();
        groups.clear();
        pendingAdd.clear();
        pendingRemove.clear();
    }

}
