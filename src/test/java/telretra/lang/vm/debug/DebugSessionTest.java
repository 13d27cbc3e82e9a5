package telretra.lang.vm.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.Opcode;
import telretra.lang.source.LineMap;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

class DebugSessionTest {
    private final SourceManager sources = new SourceManager();
    private final LineMap lines = sources.add("main.c", """
            int twice(int x) {
              return x + x;
            }
            int main(void) {
              int a = 1;
              a = twice(a);
              a = a + 1;
              return a;
            }
            """).lineMap();

    /**
     * Covers one character two columns into the line, past the two-space indent, so it falls
     * inside that line's statement.
     */
    private Span line(int line) {
        return new Span(0, lines.lineStart(line) + 2, lines.lineStart(line) + 3);
    }

    private DebugSession session() {
        var assembler = new BytecodeAssembler();
        assembler.source("main.c");
        // twice takes one argument in its only register and doubles it in place.
        FunctionAssembler twice = assembler.function("twice", 1, 1);
        twice.at(line(2));
        twice.emit(Opcode.ADD_I32, 0, 0, 0);
        twice.ret(0);
        FunctionAssembler main = assembler.function("main", 0, 3);
        main.registerName(0, "a", "int", line(5), Span.NONE, false);
        // A compiler temporary's slot, which no declaration names, is no variable of the program.
        main.frame(8);
        main.region(0, 8, "<va#0>", "long long [1]", Span.NONE, Span.NONE);
        main.at(line(5));
        main.constI32(0, 1);
        main.at(line(6));
        main.emit(Opcode.MOVE, 1, 0);
        // Calls function 0, twice, with a's copy in r1, and its result replaces a in r0.
        main.call(0, 1, 0);
        main.at(line(7));
        main.constI32(2, 1);
        main.emit(Opcode.ADD_I32, 0, 0, 2);
        main.at(line(8));
        main.ret(0);
        assembler.entry(main);
        BytecodeProgram program = assembler.assemble();
        VirtualMachine vm = VirtualMachine.load(program, List.of(),
                VmOptions.forTier(16384, VmMemory.staticBytes(program))).orThrow();
        DebugSession session = new DebugSession(vm, sources, new TraceRing(program, sources, vm));
        assertEquals(6, session.toggleBreakpoint(0, 6));
        session.beginSlice(1 << 20);
        assertEquals(VmStatus.RUNNING, session.run(1000, DebugSession.Mode.CONTINUE));
        assertEquals(DebugSession.Stop.BREAKPOINT, session.lastStop());
        assertEquals(6, lineOf(session, session.view()));
        return session;
    }

    @Test
    void stopsAtABreakpointStepsOverACallAndRewindsThroughIt() {
        DebugSession session = session();
        VirtualMachine vm = session.view();
        FrameView.Local a = vm.frames().getLast().locals().getFirst();
        // Only a is listed; the frame's unnamed temporary region is not reported as a local.
        assertEquals(1, vm.frames().getLast().locals().size());
        assertEquals("a", a.name());
        assertEquals(1, a.bytes()[0]);
        int breakpoint = vm.pc();

        session.run(1000, DebugSession.Mode.STEP_OVER);
        assertEquals(DebugSession.Stop.STEP, session.lastStop());
        assertEquals(7, lineOf(session, vm));
        assertEquals(1, vm.depth());

        // One line back is the callee's line; one more is the breakpoint's, the present untouched.
        session.stepBack(1);
        assertEquals(2, lineOf(session, session.view()));
        assertEquals(2, session.view().depth());
        session.stepBack(1);
        assertEquals(breakpoint, session.view().pc());
        assertEquals(7, lineOf(session, vm));
        session.stepForward(2);
        // Two steps forward reach the present, so the view is the live machine again, and a
        // further step forward returns false.
        assertEquals(vm, session.view());
        assertFalse(session.stepForward(1));

        assertEquals(VmStatus.HALTED, session.run(1000, DebugSession.Mode.CONTINUE));
        assertEquals(3, vm.exitCode());
    }

    @Test
    void stepsIntoACall() {
        DebugSession session = session();
        session.run(1000, DebugSession.Mode.STEP_INTO);
        assertEquals(2, lineOf(session, session.view()));
        assertEquals(2, session.view().depth());
        session.run(1000, DebugSession.Mode.STEP_OUT);
        assertEquals(7, lineOf(session, session.view()));
    }

    private static int lineOf(DebugSession session, VirtualMachine vm) {
        // Only the low 20 bits of the value the ring returns are the line number.
        return session.ring().lineOf(vm.pc()) & 0xFFFFF;
    }
}
