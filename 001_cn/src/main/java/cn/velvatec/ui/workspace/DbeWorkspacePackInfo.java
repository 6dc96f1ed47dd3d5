/*
 * Holds an immutable summary of one local pack for the workspace screen, with helpers that build
 * its display strings.
 */
package cn.velvatec.ui.workspace;

import cn.velvatec.ui.DbeUiI18n;

import java.nio.file.Path;
import java.util.List;

record DbeWorkspacePackInfo(String id,
                            String name,
                            String version,
                            Path path,
                            List<String> modules,
                            List<DbeWorkspaceSectionInfo> boards,
                            int draftCount,
                            int operationCount) {

    String title() {
        // Example: a blank name with id "demo" and version "2.1" gives "demo  (demo, 2.1)"; a
        // blank version shows the localized unknown-version text.
        String displayName = name == null || name.isBlank() ? id : name;
        String displayVersion = version == null || version.isBlank()
                ? DbeUiI18n.text("screen.dbe_npc.workspace.pack.unknown_version")
                : version;
        return displayName + "  (" + id + ", " + displayVersion + ")";
    }

    String moduleSummary() {
        // Modules are joined with a localized separator, or replaced by the localized none text
        // when the list is empty.
        return modules.isEmpty()
                ? DbeUiI18n.text("screen.dbe_npc.workspace.pack.none")
                : String.join(DbeUiI18n.text("screen.dbe_npc.workspace.pack.module_separator"), modules);
    }
}
