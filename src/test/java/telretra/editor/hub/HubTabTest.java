/*
 * Checks which hub tabs are offered with and without the story. It also checks how pick chooses
 * the opening tab: the asked tab if offered, else the remembered one if offered, else a fallback
 * chosen by the last flag.
 */
package telretra.editor.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class HubTabTest {

    @Test
    void theHubOpensOnTheAskedTabElseTheLastElseByTheTutorial() {
        List<HubTab> noStory = HubTab.shown(false);
        assertEquals(List.of(HubTab.SKILLS, HubTab.CODEX, HubTab.STATS, HubTab.QUESTS), noStory);
        assertEquals(HubTab.CODEX, HubTab.pick(HubTab.CODEX, HubTab.STATS, noStory, false));
        // A tab not on offer is passed over, whether asked for or remembered.
        assertEquals(HubTab.STATS, HubTab.pick(HubTab.STORY, HubTab.STATS, noStory, false));
        // The remembered STORY is not offered, and with no story tab the fallback gives QUESTS
        // even with the flag set.
        assertEquals(HubTab.QUESTS, HubTab.pick(null, HubTab.STORY, noStory, true));
        assertEquals(HubTab.QUESTS, HubTab.pick(null, null, HubTab.shown(true), false));
        // Once the story tab is offered, the last flag alone moves the fallback from QUESTS to
        // STORY.
        assertEquals(HubTab.STORY, HubTab.pick(null, null, HubTab.shown(true), true));
    }
}
