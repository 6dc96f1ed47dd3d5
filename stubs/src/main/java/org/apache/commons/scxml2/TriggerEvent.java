// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

/** An event handed to the executor: a name, a type and an optional payload. */
public class TriggerEvent {
    public static final int CALL_EVENT = 1;
    public static final int CHANGE_EVENT = 2;
    public static final int SIGNAL_EVENT = 3;
    public static final int TIME_EVENT = 4;
    public static final int ERROR_EVENT = 5;
    public static final int CANCEL_EVENT = 6;

    private final String name;
    private final int type;
    private final Object payload;

    public TriggerEvent(String name, int type) { this(name, type, null); }

    public TriggerEvent(String name, int type, Object payload) {
        this.name = name == null ? null : name.trim();
        this.type = type;
        this.payload = payload;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public Object getPayload() { return payload; }
    @Override public String toString() { return "TriggerEvent{" + name + ", " + type + "}"; }
}
