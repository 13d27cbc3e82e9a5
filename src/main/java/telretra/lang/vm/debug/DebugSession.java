package telretra.lang.vm.debug;

import java.util.BitSet;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceManager;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmSnapshot;
import telretra.lang.vm.VmStatus;

/**
 * A developer session over one VM slice: slow step, breakpoints, restore, and
 * present/past control at line granularity. <em>Present</em> is the live
 * machine; {@link #stepBack} moves the <em>view</em> into the past by restoring
 * the slice's start keyframe and replaying forward to the target entry
 * ({@link VirtualMachine#fork fork} keeps the live machine in the present).
 * The replay is checked against the trace, so a replayed machine that does not
 * land where the trace says is rejected.
 */
public final class DebugSession {
  /** How far one {@link #run} call goes. */
  public enum Mode {
    /** Run until a breakpoint, budget, or halt. */
    CONTINUE,
    /** Run until the next line, into calls. */
    STEP_INTO,
    /** Run until the next line at the current frame depth — calls run through. */
    STEP_OVER,
    /** Run until a line in a shallower frame than the current one. */
    STEP_OUT,
    /** Execute exactly one instruction, then stop. */
    SLOW
  }

  /** Why the last {@link #run} stopped, for the GUI's highlight. */
  public enum Stop {
    /** Budget spent or halt. */
    NONE,
    /** Stopped before executing a breakpoint. */
    BREAKPOINT,
    /** A step completed. */
    STEP
  }

  private final VirtualMachine vm;
  private final TraceRing ring;
  /**
   * Breakpoints are kept by pc, not by line; a line maps to one pc when it is set.
   */
  private final java.util.BitSet breakpoints = new java.util.BitSet();
  private @Nullable VmSnapshot keyframe;
  private Stop lastStop = Stop.NONE;
  /** Where the last stop happened; {@link #run} steps through a breakpoint it stopped at. */
  private int stopPc = -1;
  /** A step a blocking call or the budget cut short, with the line and depth it began at. */
  private @Nullable Interrupted interrupted;

  private record Interrupted(Mode mode, int line, int depth) {}

  /** The past shown while stepping back; null = live. Never mutated in place. */
  private @Nullable VirtualMachine view;
  /** Index of the shown line, or -1 for live. */
  private int viewIndex = -1;

  /**
   * The sources argument is accepted but not kept.
   */
  public DebugSession(VirtualMachine vm, @Nullable SourceManager sources, TraceRing ring) {
    this.vm = vm;
    this.ring = ring;
  }

  // -- Breakpoints: per pc, set by line ---------------------------------------

  /**
   * Toggles a breakpoint at {@code line} of the source with id {@code sourceId},
   * snapped to the nearest following line that has compiled code.
   * Returns the line actually hit, or -1 when nothing runs there.
   */
  public int toggleBreakpoint(int sourceId, int line) {
    int bestPc = -1;
    int bestLine = Integer.MAX_VALUE;
    int size = vm.program().codeSize();
    for (int pc = 0; pc < size; pc++) {
      int packed = ring.lineOf(pc);
      // The ring packs the source id above bit 20 and the line in the low 20 bits. Example: source
      // 3, line 17 packs as (3 << 20) | 17. A negative value means the pc has no line.
      if (packed >= 0 && (packed >>> 20) == sourceId) {
        int at = packed & 0xFFFFF;
        // Strict less-than means that, among pcs on the same best line, the lowest pc wins.
        if (at >= line && at < bestLine) {
          bestLine = at;
          bestPc = pc;
        }
      }
    }
    if (bestPc < 0) {
      return -1;
    }
    // A flip means calling again for the same line clears the breakpoint.
    breakpoints.flip(bestPc);
    return bestLine;
  }

  /** A copy of the breakpoint pcs. */
  public java.util.BitSet breakpoints() {
    return (java.util.BitSet) breakpoints.clone();
  }

  // -- Slice lifecycle --------------------------------------------------------

  /**
   * Resets the ring for the next slice, captures its start keyframe when
   * affordable, and arms the machine's trace.
   *
   * @param keyframeMaxBytes largest snapshot still kept; <= 0 disables stepping back
   */
  public void beginSlice(long keyframeMaxBytes) {
    view = null;
    viewIndex = -1;
    // Tracing is armed whenever a budget is given, even when the snapshot is too big to keep. In
    // that case the ring is told the slice has no keyframe.
    boolean armed = keyframeMaxBytes > 0;
    keyframe = null;
    if (armed) {
      VmSnapshot snapshot = vm.snapshot();
      if (snapshot.size() <= keyframeMaxBytes) {
        keyframe = snapshot;
      }
    }
    vm.trace(armed ? ring : null);
    ring.beginSlice(keyframe != null);
  }

  // -- Running ----------------------------------------------------------------

  /**
   * Runs the present until one of the stop conditions — cycle budget, halt,
   * breakpoint, or (by mode) a line boundary. A step always moves at least one
   * instruction, so it never re-stops where it already is.
   */
  public VmStatus run(long cycleBudget, Mode mode) {
    view = null;
    viewIndex = -1;
    lastStop = Stop.NONE;
    // A breakpoint stop is about to re-execute the pc it stopped at: run past
    // it, so resuming and single-stepping from a breakpoint work.
    boolean skip = vm.pc() == stopPc;
    stopPc = -1;
    VmStatus status = vm.status();
    if (status != VmStatus.RUNNING) {
      return status;
    }
    // The next step goes on with a step a blocking call or the budget cut short, from its start.
    Interrupted resumed = mode == Mode.CONTINUE ? null : interrupted;
    interrupted = null;
    if (resumed != null) {
      mode = resumed.mode();
    }
    if (mode == Mode.SLOW) {
      status = vm.step();
      if (status == VmStatus.RUNNING) {
        stop(Stop.STEP);
      }
      return status;
    }
    // Fast path: with nothing to watch, the VM runs its budget without per-step checks.
    if (mode == Mode.CONTINUE && breakpoints.isEmpty()) {
      return vm.run(cycleBudget);
    }
    long start = vm.cycles();
    int line0 = currentLine();
    int depth0 = vm.depth();
    // A step from an untracked line would stop immediately; track instead from
    // the calling frame's line, one frame up.
    if (line0 < 0 && depth0 > 1) {
      depth0 = depth0 - 1;
      // The depth is one-based, so frame depth0-1 in the list is the caller. Stepping then
      // continues as if from the caller's line and depth.
      line0 = ring.lineOf(vm.frames().get(depth0 - 1).pc());
    }
    if (resumed != null) {
      line0 = resumed.line();
      depth0 = resumed.depth();
    }
    while (status == VmStatus.RUNNING) {
      // The breakpoint is checked before the budget, so a breakpoint on the first pc stops even
      // with a zero budget.
      if (!skip && breakpoints.get(vm.pc())) {
        stop(Stop.BREAKPOINT);
        return status;
      }
      skip = false;
      if (vm.cycles() - start >= cycleBudget) {
        break;
      }
      // A resumed step stands past the blocking call or where the budget cut it: checked first.
      if (resumed == null) {
        status = vm.step();
      }
      resumed = null;
      int line = currentLine();
      // Untracked lines and same-line steps never stop a step; only entering a new tracked line
      // can.
      if (status != VmStatus.RUNNING || mode == Mode.CONTINUE || line == line0 || line < 0) {
        continue;
      }
      boolean shouldStop = switch (mode) {
        case STEP_INTO -> true;
        case STEP_OVER -> vm.depth() <= depth0;
        case STEP_OUT -> vm.depth() < depth0;
        default -> false;
      };
      if (shouldStop) {
        stop(Stop.STEP);
        return status;
      }
    }
    if ((status == VmStatus.SUSPENDED || status == VmStatus.RUNNING) && mode != Mode.CONTINUE) {
      interrupted = new Interrupted(mode, line0, depth0);
    }
    return status;
  }

  private void stop(Stop stop) {
    lastStop = stop;
    stopPc = vm.pc();
  }

  /** The current instruction's line, or -1 for untracked code or a pc past the end. */
  private int currentLine() {
    int pc = vm.pc();
    return pc < vm.program().codeSize() ? ring.lineOf(pc) : -1;
  }

  /** Why the last {@link #run} stopped. */
  public Stop lastStop() {
    return lastStop;
  }

  // -- Present and past -------------------------------------------------------

  /** Moves the view back {@code lines} timeline entries (>= 1); false when already at the oldest. */
  public boolean stepBack(int lines) {
    int from = ring.restorableFrom();
    // While live, the position is one past the newest entry, so one step back shows the newest
    // entry.
    int position = viewIndex < 0 ? ring.size() : viewIndex;
    if (lines <= 0 || position <= from) {
      return false;
    }
    show(Math.max(from, position - lines));
    return true;
  }

  /** Moves the view {@code lines} timeline entries forward (>= 1); false when not in the past. */
  public boolean stepForward(int lines) {
    if (lines <= 0 || viewIndex < 0) {
      return false;
    }
    // Stepping forward past the newest entry returns to the live machine instead of showing an
    // entry.
    if (lines >= ring.size() - viewIndex) {
      view = null;
      viewIndex = -1;
    } else {
      show(viewIndex + lines);
    }
    return true;
  }

  /** Rebuilds the view for timeline entry {@code index}: keyframe restore + replay. */
  private void show(int index) {
    TraceRing.LineEntry entry = ring.at(index);
    VmSnapshot snapshot = keyframe;
    if (snapshot == null || !entry.restorable()) {
      throw new IllegalStateException("Entry " + index + " is not restorable");
    }
    // Replay runs on a fork so the live machine stays in the present.
    VirtualMachine fork = vm.fork();
    fork.restore(snapshot);
    // Replay also stops early if the fork halts; the pc and depth check below then decides whether
    // the result is used.
    for (int step = 0; step < entry.steps() && fork.status() == VmStatus.RUNNING; step++) {
      fork.step();
    }
    // The replay must land where the trace says it did; a replayed machine
    // pinned at the wrong moment is worse than no replay.
    if (fork.pc() != entry.pc() || fork.depth() != entry.depth()) {
      throw new IllegalStateException("Replay diverged: expected pc " + entry.pc()
          + " at depth " + entry.depth() + " after " + entry.steps()
          + " steps, got pc " + fork.pc() + " at depth " + fork.depth());
    }
    view = fork;
    viewIndex = index;
  }

  /** The shown timeline index, or -1 at the present. */
  public int viewIndex() {
    return viewIndex;
  }

  /** The machine to show: present, or the past view. */
  public VirtualMachine view() {
    VirtualMachine shown = view;
    return shown == null ? vm : shown;
  }

  public TraceRing ring() {
    return ring;
  }
}
