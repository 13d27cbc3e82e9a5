/*
 * Checks how a stopped program's debug snapshot becomes a viewer model: announcement priority and
 * key, the focused file and line, moving to the caller, the rows drawn, and whether two snapshots
 * stand at the same place. Each snapshot comes from box, which varies only the cause, the history
 * offset and the value of variable i.
 */
package telretra.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.common.debug.BlackBoxData;
import telretra.common.debug.BlackBoxData.Frame;
import telretra.common.debug.BlackBoxData.Variable;

class BlackBoxModelTest {

    private static BlackBoxData box(BlackBoxData.Cause cause, int back, String value) {
        return new BlackBoxData(cause, "R1001", List.of("main.c", "util.c"), List.of(
                new Frame("step", 1, 7, List.of(new Variable("i", "int", value), new Variable("p", "int *", "0x10"))),
                new Frame("main", 0, 3, List.of())), List.of(), new BlackBoxData.LoopSpan(1, 5, 9), back, true);
    }

    @Test
    void aStopReadsAsRowsThatKeepTheFocusInView() {
        BlackBoxModel model = BlackBoxModel.of(box(BlackBoxData.Cause.FAULTED, 0, "3"));
        assertEquals(Announcer.Priority.FAULT, model.priority());
        assertEquals("ui.telretra.blackbox.cause.faulted", model.announcement().key());
        assertEquals(List.of("util.c", 7, "util.c"), List.of(model.file(), model.line(), model.loopFile()));

        // Walking to the caller shows its place; its variables are none.
        BlackBoxModel caller = model.select(5);
        assertEquals(List.of("main.c", 3), List.of(caller.file(), caller.line()));
        assertTrue(caller.stack().variables().rows().isEmpty());

        // Room for 100 rows returns every row: a title row first, and exactly one row styled as
        // the selected frame.
        List<BlackBoxModel.Row> all = model.rows(true, 100, 1);
        assertEquals(BlackBoxModel.Style.TITLE, all.getFirst().style());
        assertEquals(1, all.stream().filter(row -> row.style() == BlackBoxModel.Style.SELECTED).count());
        // With room for only three rows, the list is cut so the focused row, variable p with its
        // type and value, is still the last one shown.
        List<BlackBoxModel.Row> few = model.rows(true, 3, 1);
        assertEquals(3, few.size());
        assertEquals(List.of("p", "int *", "0x10"), few.getLast().arguments());
        assertEquals(BlackBoxModel.Style.FOCUSED, few.getLast().style());

        // The same stop with new values keeps its place; a step back in history is another place.
        assertTrue(model.samePlace(BlackBoxModel.of(box(BlackBoxData.Cause.FAULTED, 0, "4"))));
        // A history offset of 2 makes this a past stop: it is not the same place as the live stop
        // at offset 0, and only it can step forward.
        BlackBoxModel past = BlackBoxModel.of(box(BlackBoxData.Cause.FAULTED, 2, "3"));
        assertFalse(model.samePlace(past));
        assertTrue(past.canForward());
        assertFalse(model.canForward());
    }
}
