// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

public interface PathResolver {
    String resolvePath(String ctxPath);
    PathResolver getResolver(String ctxPath);
}
