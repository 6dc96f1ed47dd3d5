/*
 * Loads the NPC template choices for the workspace list from NpcTemplateCatalog and maps each one
 * to an id and display-name entry. Each result pairs the list with a status text: a localized
 * empty message when there are no templates, an empty string when there are some, or a localized
 * failure message with an empty list when listing throws.
 */
package cn.velvatec.ui.workspace.npc.list;

import cn.velvatec.storage.npc.NpcTemplateCatalog;
import cn.velvatec.ui.DbeUiI18n;

import java.util.List;

public final class NpcWorkspaceTemplateCatalog {
    private NpcWorkspaceTemplateCatalog() {
    }

    public static Result load() {
        try {
            List<NpcWorkspaceTemplateEntry> entries = NpcTemplateCatalog.INSTANCE.list().stream()
                    .map(entry -> new NpcWorkspaceTemplateEntry(entry.getId(), entry.getDisplayName()))
                    .toList();
            return new Result(entries, entries.isEmpty()
                    ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.files")
                    : "");
        } catch (Exception exception) {
            return new Result(List.of(), DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.list_failed"));
        }
    }

    public record Result(List<NpcWorkspaceTemplateEntry> entries, String status) {
    }
}
