package telretra.common.debug;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.content.exec.VmExecutionUnit;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.diag.Diagnostic;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.debug.DebugSession;
import telretra.lang.vm.debug.TraceRing;

/** Builds the black box of a VM unit: what its debugger shows, at the present or in the past. */
public final class BlackBoxes {

    private BlackBoxes() {
    }

    /**
     * The box of {@code unit} as its debugger's view stands. Never throws, since it runs in the
     * server tick: a machine it cannot read gives a box with the cause alone.
     */
    public static BlackBoxData build(VmExecutionUnit unit, BlackBoxData.Cause cause) {
        // Only runtime exceptions are caught; an Error still reaches the tick.
        try {
            return read(unit, cause);
        } catch (RuntimeException e) {
            TelretraMod.LOGGER.warn("black box: cannot read the machine: {}", e.toString());
            // Cause only: no frames or sources, no loop, at the present, with nothing to rewind.
            return new BlackBoxData(cause, "", List.of(), List.of(), List.of(), BlackBoxData.LoopSpan.NONE, 0, false);
        }
    }

    private static BlackBoxData read(VmExecutionUnit unit, BlackBoxData.Cause cause) {
        DebugSession debugger = unit.debugger();
        TraceRing ring = debugger.ring();
        VirtualMachine view = debugger.view();
        SourceManager sources = unit.sources();

        // A null manager gives no paths; at most MAX_SOURCES are taken.
        List<String> paths = new ArrayList<>();
        // The manager has no count: a span at the start of an id is "contained" while the id exists.
        for (int id = 0; sources != null && id < BlackBoxData.MAX_SOURCES && sources.contains(new Span(id, 0, 0)); id++) {
            paths.add(sources.get(id).path());
        }

        List<BlackBoxData.Frame> frames = new ArrayList<>();
        // Reversed so the innermost frame comes first, as BlackBoxData.frames is documented; past
        // MAX_FRAMES the outermost frames are dropped.
        for (FrameView frame : view.frames().reversed()) {
            if (frames.size() == BlackBoxData.MAX_FRAMES) {
                break;
            }
            // The compiler's own functions (the entry that calls main) are no frames of the player's;
            // a stop in the entry with no frame of the player's, as when main's frame does not fit
            // the stack, is placed at main's line.
            if (view.program().function(frame.function()).name().startsWith("__telretra_")) {
                FunctionInfo main = view.program().findFunction("main");
                if (frames.isEmpty() && main != null) {
                    frames.add(frame(view, sources, new FrameView(view.program().functions().indexOf(main),
                            main.entryPc(), main.span(), frame.framePointer(), List.of())));
                }
                continue;
            }
            frames.add(frame(view, sources, frame));
        }

        // Breakpoints are kept by pc; the ring gives each its line.
        Set<BlackBoxData.Breakpoint> breakpoints = new LinkedHashSet<>();
        BitSet pcs = debugger.breakpoints();
        for (int pc = pcs.nextSetBit(0); pc >= 0 && breakpoints.size() < BlackBoxData.MAX_BREAKPOINTS;
                pc = pcs.nextSetBit(pc + 1)) {
            int packed = ring.lineOf(pc);
            if (packed >= 0) {
                breakpoints.add(new BlackBoxData.Breakpoint(packed >>> 20, packed & 0xFFFFF));
            }
        }

        VmExecutionUnit.Overheat overheat = unit.overheat();
        BlackBoxData.LoopSpan loop = overheat == null ? BlackBoxData.LoopSpan.NONE
                : new BlackBoxData.LoopSpan(overheat.sourceId(), overheat.from(), overheat.to());
        Diagnostic fault = unit.vm().fault();
        // A fault's code is preferred to an overheat's.
        String code = fault != null ? fault.code().id() : overheat != null ? overheat.diagnostic().code().id() : "";

        // At the present the position is one past the newest line, as DebugSession counts it.
        int index = debugger.viewIndex();
        // Example: a ring of 100 lines viewed at index 97 gives back 3; at the present (index -1)
        // back is 0.
        int position = index < 0 ? ring.size() : index;
        return new BlackBoxData(cause, code, paths, frames, List.copyOf(breakpoints), loop,
                ring.size() - position, position > ring.restorableFrom());
    }

    private static BlackBoxData.Frame frame(VirtualMachine view, @Nullable SourceManager sources, FrameView frame) {
        Span span = frame.span();
        boolean placed = sources != null && sources.contains(span);
        List<BlackBoxData.Variable> variables = new ArrayList<>();
        for (FrameView.Local local : frame.locals()) {
            // Locals past MAX_VARIABLES are dropped.
            if (variables.size() == BlackBoxData.MAX_VARIABLES) {
                break;
            }
            // The value is formatted from the local's raw bytes by its spelled type, told whether
            // those bytes were truncated.
            variables.add(new BlackBoxData.Variable(local.name(), local.typeSpelling(),
                    TypeSpelling.parse(local.typeSpelling()).format(local.bytes(), local.truncated())));
        }
        return new BlackBoxData.Frame(view.program().function(frame.function()).name(),
                placed ? span.sourceId() : -1,
                placed ? sources.fileOf(span).lineMap().lineOf(span.start()) : 0, variables);
    }
}
