/*
 * Checks the live compile loop and the toolbar's Run behaviour. LiveDiagnostics takes four
 * functions: a compiler from text to markers, a worker executor, a second executor, and a sink for
 * delivered markers. Here the worker only queues tasks, so the test runs each compile by hand and
 * can interleave edits with it, while the second executor runs inline. Compiles are queued by
 * ticks after an edit, and a result for text that has since changed is dropped. ToolbarState maps
 * a machine state and three flags to which buttons are on and what Run does.
 */
package telretra.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import telretra.common.automaton.VisualState;
import telretra.common.terminal.Marker;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

class LiveDiagnosticsTest {

    private static final String GOOD = "int main(void) {\n    int x = 1;\n    return x;\n}\n";

    @Test
    void anEditedErrorIsMarkedAtItsLineOnceTheTextRests() {
        // compiled records each text given to the compiler, in order.
        List<String> compiled = new ArrayList<>();
        Queue<Runnable> worker = new ArrayDeque<>();
        List<List<Marker>> delivered = new ArrayList<>();
        // The compiler does a real compile of main.c with every language feature allowed and turns
        // the result into markers. worker::add queues the job instead of running it.
        LiveDiagnostics live = new LiveDiagnostics(text -> {
            compiled.add(text);
            return Markers.of(ProgramCompiler.compile(Map.of("main.c", text), "main.c", TelretraLocale.EN_US,
                    LanguageProfile.everything()), "main.c");
        }, worker::add, Runnable::run, delivered::add);

        // Nothing starts when the text is given, only from the ticks after it.
        live.edited(GOOD);
        assertTrue(worker.isEmpty());
        for (int i = 0; i < LiveDiagnostics.QUIET_TICKS; i++) {
            live.tick();
        }
        // QUIET_TICKS ticks after the edit, exactly one compile for GOOD is waiting.
        assertEquals(1, worker.size());

        // The text changes while the compile runs: its result is dropped, the new text compiled next.
        String broken = GOOD.replace("return x;", "return y;");
        live.edited(broken);
        // This runs the compile of GOOD. Because broken arrived meanwhile, nothing is delivered.
        worker.poll().run();
        assertTrue(delivered.isEmpty());
        // A second quiet period queues the compile of broken.
        for (int i = 0; i < LiveDiagnostics.QUIET_TICKS; i++) {
            live.tick();
        }
        worker.poll().run();
        assertEquals(List.of(GOOD, broken), compiled);
        Marker marker = delivered.getLast().getFirst();
        assertTrue(marker.error());
        assertEquals(2, marker.line());
        // lastDelivered keeps the text that the delivered markers belong to.
        assertEquals(broken, live.lastDelivered().orElseThrow().text());
    }

    @Test
    void runJumpsToAnErrorResumesAPauseOrSends() {
        // With IDLE and the first two flags true, Run jumps to the first error. With only the
        // second flag cleared, Run sends.
        assertEquals(ToolbarState.RunAction.FOCUS_FIRST_ERROR,
                ToolbarState.of(VisualState.IDLE, true, true, false).onRun());
        assertEquals(ToolbarState.RunAction.SEND, ToolbarState.of(VisualState.IDLE, true, false, false).onRun());
        // Only the last flag set, while IDLE, still gives SEND.
        assertEquals(ToolbarState.RunAction.SEND, ToolbarState.of(VisualState.IDLE, false, false, true).onRun());
        // PAUSED makes Run resume instead of send.
        assertEquals(ToolbarState.RunAction.RESUME, ToolbarState.of(VisualState.PAUSED, true, false, false).onRun());
        // While DIGGING, only pause and stop are enabled.
        ToolbarState running = ToolbarState.of(VisualState.DIGGING, true, false, false);
        assertEquals(List.of(false, true, false, true),
                List.of(running.run(), running.pause(), running.step(), running.stop()));
    }
}
