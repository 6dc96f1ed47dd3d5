/*
 * Stateless helpers for the faction panel. select and applySnapshot rebuild the editor settings
 * payload with another faction id or list through copy, which carries every other field over
 * unchanged. create, rename, delete and cyclePlayerRelation send faction packets to the server and
 * change no local state. The last three return false without sending anything when the selected id
 * is null or blank, and return true after sending.
 */
package cn.velvatec.ui.workspace.npc.faction;

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload;
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload;
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload;
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload;
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload;
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload;
import cn.velvatec.ui.DbeUiI18n;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcFactionWorkspaceService
{
    private NpcFactionWorkspaceService()
    {
    }

    /**
     * Keeps the current faction list and swaps only the id; settings must not be null, since it is
     * dereferenced.
     */
    public static S2COpenNpcBasicEditorPayload select(S2COpenNpcBasicEditorPayload settings, String factionId)
    {
        return copy(settings, factionId, settings.getFactions());
    }

    /**
     * Returns "" for a null payload or id, and the id itself when no faction in the list matches
     * it.
     */
    public static String factionName(S2COpenNpcBasicEditorPayload settings, String factionId)
    {
        if (settings == null || factionId == null)
        {
            return "";
        }

        for (NpcFactionOptionPayload faction : settings.getFactions())
        {
            if (faction.getId().equals(factionId))
            {
                return faction.getDisplayName();
            }
        }

        return factionId;
    }

    public static S2COpenNpcBasicEditorPayload applySnapshot(S2COpenNpcBasicEditorPayload settings, S2CSyncFactionLibraryPayload payload)
    {
        // A null or blank current id in the snapshot keeps the NPC's existing faction id, while
        // the faction list is always taken from the snapshot.
        String factionId = payload.getCurrentFactionId() == null || payload.getCurrentFactionId().isBlank()
            ? settings.getFactionId()
            : payload.getCurrentFactionId();
        return copy(settings, factionId, payload.getFactions());
    }

    public static void create(int entityId, String draftName)
    {
        // A blank draft falls back to the localised default name.
        String name = draftName == null || draftName.isBlank() ? DbeUiI18n.text("screen.dbe_npc.workspace.faction.default_name") : draftName.trim();
        // Lowercases the name, then turns each run of characters outside a-z, 0-9, "_" and "-"
        // into one underscore; e.g. "Red Guard!" becomes "red_guard_", and "Red Guard" and "red
        // guard" both become "red_guard".
        String id = name.toLowerCase().replaceAll("[^a-z0-9_\\-]+", "_");

        // Reached when the id has no letter or digit, which falls back to an id derived from the
        // name's hash.
        if (!id.matches(".*[a-z0-9].*"))
        {
            // For example, a name written only in non-Latin script reduces to underscores and
            // takes this path.
            id = "faction_" + Integer.toHexString(name.hashCode());
        }

        PacketDistributor.sendToServer(new C2SCreateFactionPayload(entityId, id, name));
    }

    public static boolean rename(int entityId, String selectedId, String draftName)
    {
        if (selectedId == null || selectedId.isBlank())
        {
            return false;
        }

        // A blank draft renames the faction to its own id.
        String name = draftName == null || draftName.isBlank() ? selectedId : draftName.trim();
        PacketDistributor.sendToServer(new C2SRenameFactionPayload(entityId, selectedId, name));
        return true;
    }

    public static boolean delete(int entityId, S2COpenNpcBasicEditorPayload settings, String selectedId)
    {
        if (selectedId == null || selectedId.isBlank())
        {
            return false;
        }

        // The replacement is the first other faction in list order. For example, with [a, b],
        // deleting a gives b and deleting b gives a. If the selected faction is the only one, the
        // NPC's current faction id is used instead.
        String replacement = settings.getFactions().stream()
            .map(NpcFactionOptionPayload::getId)
            .filter(id -> !id.equals(selectedId))
            .findFirst()
            .orElse(settings.getFactionId());
        PacketDistributor.sendToServer(new C2SDeleteFactionPayload(entityId, selectedId, replacement));
        return true;
    }

    public static boolean cyclePlayerRelation(int entityId, S2COpenNpcBasicEditorPayload settings, String selectedId)
    {
        if (selectedId == null || selectedId.isBlank())
        {
            return false;
        }

        // The default is sent when the selected id is not found in the list.
        String next = "NEUTRAL";

        for (NpcFactionOptionPayload faction : settings.getFactions())
        {
            if (!faction.getId().equals(selectedId))
            {
                continue;
            }

            // The cycle is FRIENDLY to NEUTRAL to HOSTILE to FRIENDLY, and any other stored value
            // moves to FRIENDLY.
            next = switch (faction.getDefaultPlayerRelation())
            {
                case "FRIENDLY" -> "NEUTRAL";
                case "NEUTRAL" -> "HOSTILE";
                default -> "FRIENDLY";
            };
            break;
        }

        // The relation is set against the "player" target.
        PacketDistributor.sendToServer(new C2SSetFactionRelationPayload(entityId, selectedId, "player", "", next));
        return true;
    }

    private static S2COpenNpcBasicEditorPayload copy(S2COpenNpcBasicEditorPayload settings, String factionId, List<NpcFactionOptionPayload> factions)
    {
        // The arguments follow the payload constructor's parameter order; only the faction id and
        // faction list differ from the source settings.
        return new S2COpenNpcBasicEditorPayload(
            settings.getEntityId(),
            settings.getName(),
            settings.getHealth(),
            settings.getVisionFov(),
            settings.getVisionRange(),
            settings.getSpeed(),
            settings.getAttackDamage(),
            settings.getAttackInterval(),
            settings.getAttackRange(),
            settings.getAttackDistance(),
            factionId,
            factions,
            settings.getStateTreeBindings(),
            settings.getAvailableStateTrees(),
            settings.getAvailableStateTreeOptions(),
            settings.getCurrentModelIndex(),
            settings.getModels(),
            settings.getCurrentAnimationGraphBlueprintName(),
            settings.getCurrentAnimationGraphId()
        );
    }
}
