/*
 * Checks that ClientQuests reports only quests finished since the previous sync, and that BotRig
 * posed for a digging miner shows a single face part on the head.
 */
package telretra.editor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

import org.junit.jupiter.api.Test;

import telretra.common.automaton.VisualState;

class ClientStateTest {

    @Test
    void onlyQuestsFinishedSinceTheLastSyncAreNew() {
        // ClientQuests keeps static state, so it is cleared before use and again afterwards.
        ClientQuests.clear();
        // Joining a world reports nothing, however much is done already.
        assertEquals(Set.of(), ClientQuests.set(List.of("a:one"), List.of("codex:a:page")));
        // Against the earlier a:one, only a:two is new, while done keeps both.
        assertEquals(Set.of("a:two"), ClientQuests.set(List.of("a:one", "a:two"), List.of()));
        assertEquals(Set.of("a:one", "a:two"), ClientQuests.done());
        ClientQuests.clear();
        assertEquals(Set.of(), ClientQuests.done());
    }

    @Test
    void theRigFindsEveryPartOfItsLayerAndShowsOneFace() {
        // Each face's texture offset comes from the face itself, and the layer is baked into a
        // model tree so parts can be found by name.
        ModelPart root = BotRig.createLayer((boxes, face) -> boxes.texOffs(face.u(), face.v())).bakeRoot();
        BotRig rig = new BotRig(root);
        BotLook look = new BotLook();
        look.visual = VisualState.DIGGING;
        look.kits = EnumSet.of(BotLook.Kit.MINER);
        rig.pose(look);
        ModelPart head = root.getChild("root").getChild("body").getChild("head");
        assertEquals(List.of(BotLook.Face.FOCUS), EnumSet.allOf(BotLook.Face.class).stream()
                .filter(face -> head.getChild(face.part()).visible).toList());
    }
}
