// Stand-in for NeoForge's event bus implementation (net.neoforged.bus.EventBus): keeps the listeners
// added to it and calls them on post. A lambda listener added without its event class carries no
// type at run time, so its type is read from the instruction that made it, on the caller's line that
// adds it; only where none is found there is it learnt on the first post that reaches it: a listener
// whose own argument cast fails for that event class is skipped for it from then on.
package net.neoforged.bus;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    private static final class Listener {
        final Object owner;
        final Class<?> eventType;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Object> call;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Object owner, Class<?> eventType, EventPriority priority, boolean receiveCanceled, Consumer<Object> call) {
            this.owner = owner;
            this.eventType = eventType;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.call = call;
        }
    }

    private void add(Listener listener) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(listener);
        next.sort(Comparator.comparingInt(l -> l.priority.ordinal()));
        listeners.clear();
        listeners.addAll(next);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        boolean found = false;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(target, method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
                    try {
                        method.invoke(receiver, event);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException runtime) throw runtime;
                        if (cause instanceof Error error) throw error;
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }));
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(type + " has no @SubscribeEvent methods to register on " + name);
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        addListener(priority, null, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, eventType, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener) {
        // Where no event type is found, this stub adds the listener with a null type and sorts it
        // out in post. NeoForge instead fails at once with an IllegalStateException when it cannot
        // resolve a consumer's event type.
        Class<?> type = eventType != null ? eventType : declaredEventType(listener.getClass());
        add(new Listener(listener, type, priority, false, (Consumer<Object>) (Consumer<?>) listener));
    }

    /** The event class of a listener compiled as an ordinary class, or of a lambda (hidden class) made where it is added. */
    private static Class<?> declaredEventType(Class<?> listenerClass) {
        if (listenerClass.isHidden()) return lambdaEventType();
        for (java.lang.reflect.Type type : listenerClass.getGenericInterfaces()) {
            if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> c) {
                return c;
            }
        }
        for (Method method : listenerClass.getDeclaredMethods()) {
            if (method.getName().equals("accept") && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                return method.getParameterTypes()[0];
            }
        }
        return null;
    }

    /**
     * The argument type of the Consumer that the caller of addListener makes on the line that adds it (the
     * instantiated type of its invokedynamic), read from the caller's class file; null where there is none.
     */
    private static Class<?> lambdaEventType() {
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .filter(f -> f.getDeclaringClass() != EventBus.class && f.getDeclaringClass() != IEventBus.class).findFirst().orElse(null));
        if (caller == null) return null;
        ClassLoader loader = caller.getDeclaringClass().getClassLoader();
        try (InputStream in = loader.getResourceAsStream(caller.getClassName().replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            Type found = null;
            for (MethodNode method : node.methods) {
                if (!method.name.equals(caller.getMethodName()) || !method.desc.equals(caller.getDescriptor())) continue;
                int line = -1;
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof LineNumberNode number) line = number.line;
                    else if (line == caller.getLineNumber() && insn instanceof InvokeDynamicInsnNode indy
                            && indy.desc.endsWith(")Ljava/util/function/Consumer;") && indy.bsmArgs.length > 2
                            && indy.bsmArgs[2] instanceof Type instantiated) {
                        found = instantiated.getArgumentTypes()[0];
                    }
                }
            }
            return found == null ? null : Class.forName(found.getClassName(), false, loader);
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        Class<?> eventClass = event.getClass();
        for (Listener listener : listeners) {
            if (listener.eventType != null && !listener.eventType.isAssignableFrom(eventClass)) continue;
            if (event instanceof ICancellableEvent c && c.isCanceled() && !listener.receiveCanceled) continue;
            if (listener.eventType != null) {
                listener.call.accept(event);
                continue;
            }
            Boolean accepts = listener.accepts.get(eventClass);
            if (accepts == Boolean.FALSE) continue;
            if (accepts == Boolean.TRUE) {
                listener.call.accept(event);
                continue;
            }
            try {
                listener.call.accept(event);
                listener.accepts.put(eventClass, Boolean.TRUE);
            } catch (ClassCastException e) {
                if (!isArgumentCast(e, eventClass)) throw e;
                listener.accepts.put(eventClass, Boolean.FALSE);
            }
        }
        return event;
    }

    /** True when the cast that failed is the listener's cast of its argument, not one in its body. */
    private static boolean isArgumentCast(ClassCastException e, Class<?> eventClass) {
        String message = e.getMessage();
        if (message == null || !message.startsWith("class " + eventClass.getName() + " cannot be cast")) return false;
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length && i < 3; i++) {
            if (trace[i].getClassName().equals(EventBus.class.getName()) && trace[i].getMethodName().equals("post")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
