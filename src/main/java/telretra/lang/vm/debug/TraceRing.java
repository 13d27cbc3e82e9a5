package telretra.lang.vm.debug;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.VirtualMachine;

/**
 * The line timeline of one slice of a machine's run, and the map from pcs to lines it is kept
 * in. Each time the machine enters another tracked line, the line it leaves becomes an entry: its
 * first pc, depth and the steps from the slice's start to it. So the newest entry is the line
 * before the present one. Lines are packed as {@code (sourceId << 20) | line}; code without
 * sources, and the bundled headers, are untracked. The ring keeps the newest 4096
 * entries.
 */
public final class TraceRing {
  private static final int CAPACITY = 4096;
  private static final String LIBRARY = "<telretra>/";

  private final VirtualMachine vm;
  private final int[] lines;
  private final int[] pcs = new int[CAPACITY];
  private final int[] depths = new int[CAPACITY];
  private final long[] steps = new long[CAPACITY];
  private int first;
  private int size;
  private boolean keyframe;
  private long stepCount;
  private int currentPc;
  private int currentDepth;
  private long currentSteps;
  private int currentLine = -1;

  /** One line of the timeline, as the machine entered it. */
  public record LineEntry(int pc, int depth, long steps, boolean restorable) {
  }

  public TraceRing(BytecodeProgram program, @Nullable SourceManager sources, VirtualMachine vm) {
    this.vm = vm;
    // Every pc's packed line is computed once here, so stepping only does an array lookup.
    lines = new int[program.codeSize()];
    for (int pc = 0; pc < lines.length; pc++) {
      lines[pc] = pack(program.spanAt(pc), sources);
    }
  }

  private static int pack(Span span, @Nullable SourceManager sources) {
    // The source id must fit 11 bits so that the packed value, 11 + 20 bits, stays non-negative.
    // Negative values mean untracked.
    if (sources == null || !sources.contains(span) || span.sourceId() >= 1 << 11) {
      return -1;
    }
    SourceFile file = sources.fileOf(span);
    int line = file.lineMap().lineOf(span.start());
    return file.path().startsWith(LIBRARY) || line > 0xFFFFF ? -1 : span.sourceId() << 20 | line;
  }

  /** The packed line of {@code pc}, or a negative value when the pc has no tracked line. */
  public int lineOf(int pc) {
    return pc >= 0 && pc < lines.length ? lines[pc] : -1;
  }

  /** Empties the timeline; steps count from here, where the slice's keyframe (if any) was taken. */
  public void beginSlice(boolean hasKeyframe) {
    first = 0;
    size = 0;
    keyframe = hasKeyframe;
    stepCount = 0;
    currentPc = vm.pc();
    currentDepth = vm.depth();
    currentSteps = 0;
    currentLine = lineOf(currentPc);
  }

  /** Hears of one step of the machine, which now stands at {@code pc} with {@code depth} frames. */
  public void stepped(int pc, int depth) {
    stepCount++;
    int line = lineOf(pc);
    // Untracked pcs and steps within the same line leave the current line open. Calls into
    // untracked code therefore do not split a line.
    if (line < 0 || line == currentLine) {
      return;
    }
    // A slice that began on an untracked pc has no line to record yet.
    if (currentLine >= 0) {
      // When the ring is full, the oldest entry is dropped to make room.
      if (size == CAPACITY) {
        first = (first + 1) % CAPACITY;
        size--;
      }
      int slot = (first + size++) % CAPACITY;
      pcs[slot] = currentPc;
      depths[slot] = currentDepth;
      steps[slot] = currentSteps;
    }
    currentPc = pc;
    currentDepth = depth;
    // The step count from the slice's start at which this line was entered.
    currentSteps = stepCount;
    currentLine = line;
  }

  public int size() {
    return size;
  }

  /** The oldest entry a replay can reach; {@link #size()} when the slice has no keyframe. */
  public int restorableFrom() {
    // Entries are restorable all together or not at all, depending on whether the slice has a
    // keyframe.
    return keyframe ? 0 : size;
  }

  /** The entry {@code index}, counted from the oldest kept. */
  public LineEntry at(int index) {
    Objects.checkIndex(index, size);
    int slot = (first + index) % CAPACITY;
    return new LineEntry(pcs[slot], depths[slot], steps[slot], keyframe);
  }
}
