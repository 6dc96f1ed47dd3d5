/*
 * Helpers around the NPC basic-editor payload. copy builds a new payload in which the
 * user-editable values are replaced while the entity id, option lists, model list, attack distance
 * and animation graph fields are taken from the current payload. syncKey flattens the values
 * relevant to syncing into one string, so two settings can be compared for change by plain string
 * equality.
 */
package cn.velvatec.ui.workspace.npc.editor;

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;

import java.util.List;

public final class NpcWorkspaceSettingsService {
    private NpcWorkspaceSettingsService() {
    }

    /**
     * current must be non-null, since every field not passed as an argument is read from it; the
     * payload is rebuilt in full rather than changed in place.
     */
    public static S2COpenNpcBasicEditorPayload copy(S2COpenNpcBasicEditorPayload current,
                                                   String name,
                                                   float health,
                                                   float visionFov,
                                                   float visionRange,
                                                   float speed,
                                                   float attackDamage,
                                                   int attackInterval,
                                                   float attackRange,
                                                   String factionId,
                                                   List<String> stateTrees,
                                                   String modelIndex) {
        return new S2COpenNpcBasicEditorPayload(
                current.getEntityId(),
                name,
                health,
                visionFov,
                visionRange,
                speed,
                attackDamage,
                attackInterval,
                attackRange,
                current.getAttackDistance(),
                factionId,
                current.getFactions(),
                stateTrees,
                current.getAvailableStateTrees(),
                current.getAvailableStateTreeOptions(),
                modelIndex,
                current.getModels(),
                current.getCurrentAnimationGraphBlueprintName(),
                current.getCurrentAnimationGraphId()
        );
    }

    /**
     * A null payload yields the empty string, which is also the sync controller's initial and
     * reset key. The attack distance is part of the key even though copy does not take it as an
     * argument. Floats are appended through string conversion, so a health of 20 appears as
     * "h=20.0".
     */
    public static String syncKey(S2COpenNpcBasicEditorPayload settings) {
        if (settings == null) {
            return "";
        }
        return settings.getName()
                + "|h=" + settings.getHealth()
                + "|s=" + settings.getSpeed()
                + "|d=" + settings.getAttackDamage()
                + "|r=" + settings.getAttackRange()
                + "|spacing=" + settings.getAttackDistance()
                + "|fov=" + settings.getVisionFov()
                + "|vr=" + settings.getVisionRange()
                + "|i=" + settings.getAttackInterval()
                + "|fac=" + settings.getFactionId()
                + "|model=" + settings.getCurrentModelIndex()
                + "|trees=" + settings.getStateTreeBindings();
    }
}
