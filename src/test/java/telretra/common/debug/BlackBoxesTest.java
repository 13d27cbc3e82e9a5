/*
 * Builds black-box reports from programs stopped under the debugger. Each program is loaded from a
 * single main.c with the sandbox profile and a session that stands for no player, and its debugger
 * slice is begun. The tests then run it to a fault or a breakpoint and build BlackBoxData with a
 * cause. They check the fault code, the frames with their source lines and variables, the
 * breakpoints, and what rewinding by one line shows.
 */
package telretra.common.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;

class BlackBoxesTest {

    private static final String PROGRAM = """
            int divide(int a, int b, ...) {
                int q = a / b;
                return q;
            }
            int main(void) {
                int x = *(int[1]){7};
                return divide(x, 0);
            }
            """;

    private static VmExecutionUnit load() {
        return load(PROGRAM);
    }

    private static VmExecutionUnit load(String program) {
        // The session has an empty id, drops every message and never has a line of input.
        PlayerSession nobody = new PlayerSession() {
            @Override
            public String playerId() {
                return "";
            }

            @Override
            public void send(MessageKey key, Map<String, Object> arguments) {
            }

            @Override
            public Optional<String> readLine() {
                return Optional.empty();
            }

            @Override
            public boolean holdsInput() {
                return false;
            }
        };
        VmExecutionUnit unit = new ProgramLoader(Profiles.SANDBOX, Messages.builtin(TelretraLocale.EN_US))
                .load(Map.of("main.c", program), "main.c", 65536, nobody).orElseThrow().unit();
        unit.debugger().beginSlice(1 << 20);
        return unit;
    }

    @Test
    void aFaultShowsItsCodeStackAndVariables() {
        VmExecutionUnit unit = load();
        assertEquals(VmStatus.FAULTED, unit.debugger().run(1_000_000, DebugSession.Mode.CONTINUE));

        BlackBoxData box = BlackBoxes.build(unit, BlackBoxData.Cause.FAULTED);
        // E4101 is the division fault's code. Frames are listed from the innermost, divide, out to
        // main.
        assertEquals("E4101", box.code());
        BlackBoxData.Frame top = box.frames().getFirst();
        assertEquals("divide", top.function());
        assertEquals("main.c", box.sources().get(top.sourceId()));
        assertEquals(2, top.line());
        assertTrue(top.variables().contains(new BlackBoxData.Variable("a", "int", "7")), top.variables()::toString);
        assertTrue(top.variables().contains(new BlackBoxData.Variable("b", "int", "0")), top.variables()::toString);
        assertEquals(List.of("main", 7), List.of(box.frames().get(1).function(), box.frames().get(1).line()));
        // Only the program's two functions appear; the frame of the compiler's entry that calls
        // main is left out.
        assertEquals(2, box.frames().size(), "no frame of the compiler's entry");
        assertEquals(BlackBoxData.LoopSpan.NONE, box.loop());
        assertEquals(0, box.back());
        // The fault stop has no loop span and has not been rewound, since back is 0, but it can
        // still be rewound.
        assertTrue(box.canRewind());
    }

    @Test
    void aMainWhoseFrameOverflowsTheStackFaultsAtItsLine() {
        VmExecutionUnit unit = load("\nint main(void) {\n    char big[100000];\n    return big[0];\n}\n");
        assertEquals(VmStatus.FAULTED, unit.debugger().run(1_000_000, DebugSession.Mode.CONTINUE));
        BlackBoxData.Frame top = BlackBoxes.build(unit, BlackBoxData.Cause.FAULTED).frames().getFirst();
        assertEquals(List.of("main", 2), List.of(top.function(), top.line()));
    }

    @Test
    void aBreakpointStopShowsItsBreakpointsAndThePastWhenRewound() {
        VmExecutionUnit unit = load();
        // toggleBreakpoint takes a source id and a line and returns 2, the line the breakpoint is
        // set on.
        assertEquals(2, unit.debugger().toggleBreakpoint(0, 2));
        unit.debugger().run(1_000_000, DebugSession.Mode.CONTINUE);

        BlackBoxData stop = BlackBoxes.build(unit, BlackBoxData.Cause.BREAKPOINT);
        assertEquals(List.of(new BlackBoxData.Breakpoint(0, 2)), stop.breakpoints());
        assertEquals(2, stop.frames().getFirst().line());
        // The hidden variadic parameters are no variables, nor (in main, below) the literal's slot.
        assertEquals(List.of("a", "b", "q"),
                stop.frames().getFirst().variables().stream().map(BlackBoxData.Variable::name).toList());
        // A breakpoint stop carries no fault code, only an empty string.
        assertEquals("", stop.code());

        assertTrue(unit.rewind(1));
        BlackBoxData past = BlackBoxes.build(unit, BlackBoxData.Cause.SNAPSHOT);
        assertEquals(1, past.back());
        BlackBoxData.Frame caller = past.frames().getFirst();
        assertEquals(List.of("main", 7), List.of(caller.function(), caller.line()));
        assertEquals(List.of(new BlackBoxData.Variable("x", "int", "7")), caller.variables());
    }
}
