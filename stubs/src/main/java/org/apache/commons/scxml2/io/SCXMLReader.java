// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.io;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLReporter;
import org.apache.commons.scxml2.PathResolver;
import org.apache.commons.scxml2.model.Action;
import org.apache.commons.scxml2.model.Assign;
import org.apache.commons.scxml2.model.CustomAction;
import org.apache.commons.scxml2.model.EnterableState;
import org.apache.commons.scxml2.model.Executable;
import org.apache.commons.scxml2.model.Final;
import org.apache.commons.scxml2.model.Parallel;
import org.apache.commons.scxml2.model.Raise;
import org.apache.commons.scxml2.model.SCXML;
import org.apache.commons.scxml2.model.State;
import org.apache.commons.scxml2.model.Transition;
import org.apache.commons.scxml2.model.TransitionalState;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an SCXML document with the JDK's DOM parser: state/parallel/final, initial, transition (event, cond,
 * target, type), onentry/onexit, raise/assign and the registered custom actions (matched by namespace and
 * local name, their attributes set through the action's String bean setters). Other elements are skipped.
 */
public final class SCXMLReader {
    private SCXMLReader() {}

    public static class Configuration {
        final XMLReporter reporter;
        final PathResolver pathResolver;
        final List<CustomAction> customActions;
        private ClassLoader customActionClassLoader;
        private boolean useContextClassLoaderForCustomActions = true;

        public Configuration() { this(null, null, null); }

        /**
         * The reporter and path resolver are only stored and never read in this stub, so no parse
         * warnings are reported and no src reference is resolved, unlike the library, which uses
         * them for both.
         */
        public Configuration(XMLReporter reporter, PathResolver pathResolver, List<CustomAction> customActions) {
            this.reporter = reporter;
            this.pathResolver = pathResolver;
            this.customActions = customActions == null ? List.of() : new ArrayList<>(customActions);
        }
    }

    public static SCXML read(Reader reader, Configuration configuration) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        if (!"scxml".equals(local(root))) throw new IllegalArgumentException("Not an SCXML document: <" + root.getTagName() + ">");
        SCXML scxml = new SCXML();
        if (root.hasAttribute("initial")) scxml.setInitial(root.getAttribute("initial"));
        int[] order = {0};
        for (Element child : children(root)) {
            EnterableState state = readState(child, scxml, configuration, order);
            if (state != null) scxml.addChild(state);
        }
        return scxml;
    }

    private static EnterableState readState(Element el, SCXML scxml, Configuration cfg, int[] order) throws Exception {
        if (!isScxml(el)) return null;
        TransitionalState state;
        switch (local(el)) {
            case "state" -> {
                State s = new State();
                if (el.hasAttribute("initial")) s.setInitial(el.getAttribute("initial"));
                state = s;
            }
            case "parallel" -> state = new Parallel();
            case "final" -> state = new Final();
            default -> { return null; }
        }
        state.setId(el.hasAttribute("id") ? el.getAttribute("id") : null);
        state.setOrder(order[0]++);
        scxml.addTarget(state);
        for (Element child : children(el)) {
            if (!isScxml(child)) continue;
            switch (local(child)) {
                case "onentry" -> readActions(child, state.getOnEntry(), state, cfg);
                case "onexit" -> readActions(child, state.getOnExit(), state, cfg);
                case "transition" -> {
                    Transition t = new Transition();
                    if (child.hasAttribute("event")) t.setEvent(child.getAttribute("event"));
                    if (child.hasAttribute("cond")) t.setCond(child.getAttribute("cond"));
                    // The target stays a plain string: the library resolves each id against the
                    // document after reading and throws a ModelException for an unknown one, which
                    // this stub never checks.
                    if (child.hasAttribute("target")) t.setNext(child.getAttribute("target"));
                    if (child.hasAttribute("type")) t.setType(child.getAttribute("type"));
                    readActions(child, t, state, cfg);
                    state.addTransition(t);
                }
                case "initial" -> {
                    for (Element t : children(child)) {
                        if (state instanceof State s && "transition".equals(local(t)) && t.hasAttribute("target")) s.setInitial(t.getAttribute("target"));
                    }
                }
                default -> {
                    EnterableState sub = readState(child, scxml, cfg, order);
                    if (sub != null) state.addChild(sub);
                }
            }
        }
        return state;
    }

    private static void readActions(Element el, Executable target, EnterableState owner, Configuration cfg) throws Exception {
        for (Element child : children(el)) {
            Action action = null;
            if (isScxml(child)) {
                // Only raise and assign are built here, and log, if, send, foreach and other
                // standard executable content are skipped without notice, whereas the library
                // reads them into actions.
                if ("raise".equals(local(child))) action = new Raise();
                else if ("assign".equals(local(child))) action = new Assign();
            } else {
                for (CustomAction ca : cfg.customActions) {
                    if (ca.getNamespaceURI().equals(child.getNamespaceURI()) && ca.getLocalName().equals(local(child))) {
                        action = ca.getActionClass().getDeclaredConstructor().newInstance();
                        break;
                    }
                }
            }
            if (action == null) continue;
            action.setParentEnterableState(owner);
            setAttributes(action, child);
            target.addAction(action);
        }
    }

    private static void setAttributes(Action action, Element el) throws Exception {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
            if (name.isEmpty() || "xmlns".equals(attr.getPrefix()) || "xmlns".equals(name)) continue;
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : action.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                    m.invoke(action, attr.getValue());
                    break;
                }
            }
        }
    }

    private static boolean isScxml(Element el) {
        String ns = el.getNamespaceURI();
        return ns == null || ns.equals("http://www.w3.org/2005/07/scxml");
    }

    private static String local(Element el) {
        return el.getLocalName() != null ? el.getLocalName() : el.getTagName();
    }

    private static List<Element> children(Element el) {
        List<Element> out = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) out.add(e);
        return out;
    }
}
