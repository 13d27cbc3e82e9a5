/*
 * Checks three rules of the content model: which quests open once their parent quests are done and
 * which event each waits for, how a snippet is drawn while skipping starters and known ones, and
 * how test-case values are read as C integer constants. All inputs are built in memory, with no
 * pack loaded.
 */
package telretra.content.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

class QuestRulesTest {

    private static final MessageKey KEY = new MessageKey("quest.x");

    /**
     * Only id, parents, event and subject vary; every other field is fixed, with KEY as both
     * message keys, and a null subject stays null.
     */
    private static Quest quest(String id, List<String> parents, Quest.Event event, String subject) {
        return new Quest(ContentId.parse(id), 0, KEY, KEY, null, null,
                parents.stream().map(ContentId::parse).toList(), false, event,
                subject == null ? null : ContentId.parse(subject), null, Map.of(), Map.of(), List.of());
    }

    @Test
    void questsOpenAfterTheirParentsAndMatchTheirEvent() {
        Quest first = quest("a:first", List.of(), Quest.Event.PLACE_MINER, null);
        Quest any = quest("a:any", List.of("a:first"), Quest.Event.INSTALL, null);
        Quest builder = quest("a:builder", List.of("a:first", "a:any"), Quest.Event.INSTALL, "t:builder_module");
        List<Quest> all = List.of(first, any, builder);
        // With nothing done only the root opens; once 'a:first' is done it drops out and 'a:any'
        // opens, while 'a:builder' still waits for its second parent.
        assertEquals(List.of(first), Quest.available(all, Set.of()));
        assertEquals(List.of(any), Quest.available(all, Set.of("a:first")));
        assertEquals(List.of(builder), Quest.available(all, Set.of("a:first", "a:any")));

        // Without a subject a quest matches its event on any id, including none; with one it
        // matches only that id, so a null id fails.
        assertTrue(any.waitsFor(Quest.Event.INSTALL, ContentId.parse("t:cpu_2")));
        assertTrue(builder.waitsFor(Quest.Event.INSTALL, ContentId.parse("t:builder_module")));
        assertFalse(builder.waitsFor(Quest.Event.INSTALL, ContentId.parse("t:cpu_2")));
        assertFalse(builder.waitsFor(Quest.Event.INSTALL, null));
        assertFalse(first.waitsFor(Quest.Event.LEARN_CODE, null));
    }

    @Test
    void snippetsPickedAreUnknownAndNeverStarters() {
        Snippet starter = new Snippet(ContentId.parse("a:s"), KEY, KEY, "s.c", null, Snippet.Rarity.STARTER);
        Snippet common = new Snippet(ContentId.parse("a:c"), KEY, KEY, "c.c", null, Snippet.Rarity.COMMON);
        Snippet rare = new Snippet(ContentId.parse("a:r"), KEY, KEY, "r.c", null, Snippet.Rarity.RARE);
        List<Snippet> all = List.of(rare, starter, common);
        // The stub returns an offset below the bound pick gives it: bound - 2 lands on the common
        // snippet and bound - 1 on the rare one. Known ids are skipped, and once both others are
        // known the starter is still not offered.
        assertEquals(Optional.of(common), Snippet.pick(all, Set.of(), bound -> bound - 2));
        assertEquals(Optional.of(rare), Snippet.pick(all, Set.of(), bound -> bound - 1));
        assertEquals(Optional.of(rare), Snippet.pick(all, Set.of("a:c"), bound -> 0));
        assertEquals(Optional.empty(), Snippet.pick(all, Set.of("a:c", "a:r"), bound -> 0));
    }

    @Test
    void caseValuesReadCIntegerConstants() {
        // Leading-zero octal makes 010 equal 8; a bare prefix, a sign after a prefix, a fraction,
        // words and values past the long range all give empty.
        assertEquals(Optional.of(-42L), Objective.FunctionTestCase.value("-42"));
        assertEquals(Optional.of(255L), Objective.FunctionTestCase.value("0xFF"));
        assertEquals(Optional.of(5L), Objective.FunctionTestCase.value("0b101"));
        assertEquals(Optional.of(8L), Objective.FunctionTestCase.value("010"));
        assertEquals(Optional.of(0L), Objective.FunctionTestCase.value("0"));
        for (String bad : List.of("", "0x", "--1", "0x-1", "1.5", "ten", "99999999999999999999")) {
            assertEquals(Optional.empty(), Objective.FunctionTestCase.value(bad), bad);
        }
    }
}
