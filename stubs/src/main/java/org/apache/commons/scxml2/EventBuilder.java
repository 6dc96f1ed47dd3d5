// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

public class EventBuilder {
    private final String name;
    private final int type;
    private Object data;

    public EventBuilder(String name, int type) { this.name = name; this.type = type; }

    public EventBuilder data(Object data) { this.data = data; return this; }
    public TriggerEvent build() { return new TriggerEvent(name, type, data); }
}
