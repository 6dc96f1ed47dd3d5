// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

/** Registers an Action class for an element name in a namespace. */
public class CustomAction {
    private final String namespaceURI;
    private final String localName;
    private final Class<? extends Action> actionClass;

    public CustomAction(String namespaceURI, String localName, Class<? extends Action> actionClass) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
        this.actionClass = actionClass;
    }

    public String getNamespaceURI() { return namespaceURI; }
    public String getLocalName() { return localName; }
    public Class<? extends Action> getActionClass() { return actionClass; }
}
