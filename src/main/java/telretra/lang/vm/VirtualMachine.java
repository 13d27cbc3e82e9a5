package telretra.lang.vm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;
import telretra.lang.vm.debug.TraceRing;

/**
 * The interpreter of verified bytecode. Each instruction costs one cycle, a host call one more
 * than its import's cost. Registers are 64-bit; a call's window becomes the callee's first
 * registers. The outermost frame sits at the top of memory and frames grow down, each taking
 * {@link VmMemory#frameFootprint} bytes, zeroed on entry so a run is the same wherever it is
 * replayed from. Faults of the program stop it {@link VmStatus#FAULTED} with a diagnostic at the
 * faulting instruction's span; they never escape as exceptions.
 */
public final class VirtualMachine {
  private static final Opcode[] OPCODES = Opcode.values();
  private static final int MAGIC = 0x54564D53;
  /**
   * read() refuses any other version, so this must change whenever the snapshot layout does.
   */
  private static final int VERSION = 1;
  /** The most bytes of a frame slot a {@link FrameView.Local} copies. */
  private static final int LOCAL_BYTES = 256;

  /** What a machine and its forks share. */
  private record Image(BytecodeProgram program, VmOptions options, SyscallDescriptor[] host, int[] costs,
      long[] constants, long[] globals, List<BitSet> starts, int fingerprint) {
  }

  private final Image image;
  private final int[] code;
  private VmMemory memory;
  private VmStatus status = VmStatus.RUNNING;
  private int pc;
  private long cycles;
  private long[] registers = new long[64];
  private int depth;
  private int[] frameFunction = new int[16];
  /** The pc of the call each caller waits on; the top frame's pc is {@link #pc}. */
  private int[] framePc = new int[16];
  private int[] frameBase = new int[16];
  private int[] framePointer = new int[16];
  private int base;
  private int fp;
  private int exitCode;
  private boolean returned;
  private long returnValue;
  private @Nullable Diagnostic fault;
  private final List<Diagnostic> diagnostics = new ArrayList<>();
  private byte[] console = new byte[256];
  private int consoleLength;
  private final TreeMap<String, byte[]> hostState = new TreeMap<>();
  private long random;
  private int lowestFrame;
  private @Nullable TraceRing trace;
  private boolean inHost;
  private boolean suspending;
  private boolean halting;

  private VirtualMachine(Image image) {
    this.image = image;
    this.code = image.program().code();
    this.memory = new VmMemory(image.options().memoryBytes(),
        image.options().memoryBytes() - image.options().stackBytes());
    // Starts at the top of memory, so the peak stack counts 0 until a frame is pushed.
    this.lowestFrame = memory.size();
  }

  /**
   * Verifies a program against the host's functions and, when it passes, makes a machine ready to
   * run its entry function.
   *
   * @throws IllegalArgumentException when the program's static data does not fit {@code options}
   */
  public static LoadResult load(BytecodeProgram program, List<SyscallDescriptor> table, VmOptions options) {
    Map<String, SyscallDescriptor> byName = new HashMap<>();
    Map<String, Integer> arguments = new HashMap<>();
    for (SyscallDescriptor descriptor : table) {
      // The first descriptor of a name wins; later ones with the same name are ignored.
      byName.putIfAbsent(descriptor.name(), descriptor);
      arguments.putIfAbsent(descriptor.name(), descriptor.argumentCount());
    }
    List<VerificationProblem> problems = Verifier.verify(program, arguments);
    if (!problems.isEmpty()) {
      return new LoadResult.Refused(problems);
    }
    long[] constants = new long[program.constants().size()];
    long[] globals = new long[program.globals().size()];
    long end = VmMemory.layout(program, constants, globals);
    // Computed in long; the static data must end at or below the start of the stack region.
    if (end > (long) options.memoryBytes() - options.stackBytes()) {
      throw new IllegalArgumentException(end + " bytes of static data do not fit " + options);
    }
    int count = program.syscalls().size();
    SyscallDescriptor[] host = new SyscallDescriptor[count];
    int[] costs = new int[count];
    for (int index = 0; index < count; index++) {
      BytecodeProgram.SyscallImport imported = program.syscalls().get(index);
      host[index] = byName.get(imported.name());
      // One cycle for the SYSCALL instruction itself plus the import's cost, a negative cost
      // counting as 0; e.g. cost 5 charges 6.
      costs[index] = 1 + Math.max(0, imported.cost());
    }
    // restore() refuses a snapshot whose fingerprint differs from this one.
    int fingerprint = 31 * Arrays.hashCode(program.code()) + program.codeSize();
    VirtualMachine vm = new VirtualMachine(new Image(program, options, host, costs, constants, globals,
        Verifier.instructionStarts(program), fingerprint));
    for (int index = 0; index < constants.length; index++) {
      vm.memory.write(constants[index], program.constants().get(index).bytes());
    }
    for (int index = 0; index < globals.length; index++) {
      GlobalInfo global = program.globals().get(index);
      vm.memory.write(globals[index], global.initialBytes());
    }
    vm.random = options.seed();
    // A stack overflow here leaves the machine FAULTED, but it is still returned as Loaded.
    vm.start(program.entryFunction(), new long[0]);
    return new LoadResult.Loaded(vm);
  }

  public BytecodeProgram program() {
    return image.program();
  }

  public VmStatus status() {
    return status;
  }

  /** The pc of the instruction to run next (while suspended: the host call's). */
  public int pc() {
    return pc;
  }

  /** The number of frames; 0 once the outermost returned. */
  public int depth() {
    return depth;
  }

  public long cycles() {
    return cycles;
  }

  public int exitCode() {
    return exitCode;
  }

  /** The fault that stopped the program, or null. */
  public @Nullable Diagnostic fault() {
    return fault;
  }

  /** The runtime diagnostics in the order they arose, the fault included. */
  public List<Diagnostic> diagnostics() {
    return List.copyOf(diagnostics);
  }

  public VmMemory memory() {
    return memory;
  }

  /** The most memory the program held at once: its static data and its deepest stack. */
  public long peakMemoryBytes() {
    // Static data from dataStart to heapEnd, plus the stack from the lowest frame pointer ever
    // reached up to the top of memory.
    return (long) memory.heapEnd() - memory.dataStart() + memory.size() - lowestFrame;
  }

  /** Arms the ring that hears of every step, or disarms it with null. */
  public void trace(@Nullable TraceRing ring) {
    trace = ring;
  }

  /** The frames, outermost first. */
  public List<FrameView> frames() {
    List<FrameView> frames = new ArrayList<>(depth);
    for (int index = 0; index < depth; index++) {
      frames.add(view(index));
    }
    return frames;
  }

  private FrameView view(int index) {
    FunctionInfo function = program().function(frameFunction[index]);
    int at = index == depth - 1 ? pc : framePc[index];
    Span span = program().spanAt(at);
    int pointer = framePointer[index];
    List<FrameView.Local> locals = new ArrayList<>();
    // Debug information is not verified: slots and registers outside the frame are left out, and
    // so are the compiler's own, the slots and registers no declaration names.
    for (FunctionInfo.Region region : function.regions()) {
      int start = pointer + region.offset();
      if (!region.declaration().isNone() && visible(region.scope(), span) && region.offset() >= 0
          && start < memory.size()) {
        // Clamped to LOCAL_BYTES and to the end of memory; e.g. a 1000-byte array copies 256 bytes
        // and is marked truncated.
        int length = Math.min(Math.min(region.size(), LOCAL_BYTES), memory.size() - start);
        locals.add(new FrameView.Local(region.name(), region.typeSpelling(), region.declaration(),
            memory.copyOut(start, Math.max(0, length)), length < region.size()));
      }
    }
    for (FunctionInfo.RegisterName name : function.registerNames()) {
      if (!name.declaration().isNone() && visible(name.scope(), span) && name.register() >= 0
          && name.register() < function.registerCount()
          && (!name.initialisedOnly() || span.start() >= name.declaration().end())) {
        long value = registers[frameBase[index] + name.register()];
        byte[] bytes = new byte[8];
        for (int at8 = 0; at8 < 8; at8++) {
          bytes[at8] = (byte) (value >>> 8 * at8);
        }
        locals.add(new FrameView.Local(name.name(), name.typeSpelling(), name.declaration(), bytes, false));
      }
    }
    return new FrameView(frameFunction[index], at, span, pointer, locals);
  }

  /** Whether {@code at} lies in {@code scope}; no scope is the whole function. */
  private static boolean visible(Span scope, Span at) {
    // The scope's end is inclusive, and a scope in another source never matches.
    return scope.isNone() || scope.sourceId() == at.sourceId() && scope.start() <= at.start()
        && at.start() <= scope.end();
  }

  // -- Running ------------------------------------------------------------------------------

  /** Runs one instruction, unless the machine is not {@link VmStatus#RUNNING}. */
  public VmStatus step() {
    if (status != VmStatus.RUNNING) {
      return status;
    }
    try {
      execute();
    } catch (VmFault failure) {
      stop(failure);
    }
    TraceRing ring = trace;
    if (ring != null) {
      // The ring hears of a faulting step too, with pc still on the faulting instruction.
      ring.stepped(pc, depth);
    }
    return status;
  }

  /** Runs until {@code cycleBudget} cycles are spent or the status changes. */
  public VmStatus run(long cycleBudget) {
    long start = cycles;
    // The budget is checked only between steps, so a host call's cost can carry the run past it.
    while (status == VmStatus.RUNNING && cycles - start < cycleBudget) {
      step();
    }
    return status;
  }

  /** Ends a suspension with the host call's result and moves past the call. */
  public void resume(long value) {
    requireSuspended();
    // While suspended, pc stays on the SYSCALL, whose fourth word names the result register.
    registers[base + code[pc + 3]] = value;
    pc += Opcode.SYSCALL.fixedLength();
    status = VmStatus.RUNNING;
  }

  /** Ends a suspension by running the host call again. */
  public void retry() {
    requireSuspended();
    // pc still points at the SYSCALL, so the handler runs again and its cycles are charged again.
    status = VmStatus.RUNNING;
  }

  private void requireSuspended() {
    if (status != VmStatus.SUSPENDED) {
      throw new IllegalStateException("The machine is " + status + ", not suspended");
    }
  }

  /** Called by a host function: the machine parks on the call once the handler returns. */
  public void suspend() {
    requireHost();
    // Only a flag: host() applies it after the handler returns, and halt() wins if both were
    // called.
    suspending = true;
  }

  /** Called by a host function: the program ends with {@code code} once the handler returns. */
  public void halt(int code) {
    requireHost();
    halting = true;
    exitCode = code;
  }

  private void requireHost() {
    if (!inHost) {
      throw new IllegalStateException("Only a host function can do this, while it runs");
    }
  }

  /**
   * Runs the named function to its return on this machine, which gives up whatever it was
   * running: meant for a {@link #fork}.
   *
   * @throws IllegalArgumentException when no such function takes that many arguments
   */
  public InvokeResult invoke(String function, long cycleBudget, long... arguments) {
    FunctionInfo info = program().findFunction(function);
    if (info == null || info.parameterCount() != arguments.length) {
      throw new IllegalArgumentException("No function " + function + " of " + arguments.length + " arguments");
    }
    // Dropping the frames discards what was running, but memory, console, host state and earlier
    // diagnostics stay.
    depth = 0;
    status = VmStatus.RUNNING;
    returned = false;
    start(program().functions().indexOf(info), arguments);
    run(cycleBudget);
    return switch (status) {
      // A halt() from a host function leaves returned false, so it is reported as Stopped, not as
      // a return.
      case HALTED -> returned ? new InvokeResult.Returned(returnValue) : new InvokeResult.Stopped(status);
      case FAULTED -> new InvokeResult.Faulted(fault == null ? Diagnostic.of(DiagnosticCode.UNKNOWN_FAULT, Span.NONE) : fault);
      default -> new InvokeResult.Stopped(status);
    };
  }

  private void start(int function, long[] arguments) {
    pc = program().function(function).entryPc();
    try {
      enter(function, 0);
      // enter() zeroes the new registers, so the arguments must be copied after it.
      System.arraycopy(arguments, 0, registers, 0, arguments.length);
    } catch (VmFault failure) {
      stop(failure);
    }
  }

  private void stop(VmFault failure) {
    // enter() throws before moving pc, so a stack overflow is reported at the call instruction.
    Diagnostic diagnostic = failure.at(program().spanAt(pc));
    fault = diagnostic;
    diagnostics.add(diagnostic);
    status = VmStatus.FAULTED;
  }

  /** Pushes a frame for {@code function} with registers from {@code newBase}, keeping {@code kept}. */
  private void enter(int function, int newBase, int kept) {
    FunctionInfo info = program().function(function);
    // Frames grow down from the top of memory; long keeps the subtraction from wrapping before the
    // check.
    long pointer = (depth == 0 ? memory.size() : fp) - (long) VmMemory.frameFootprint(info.frameBytes());
    if (pointer < memory.stackStart()) {
      throw new VmFault(DiagnosticCode.STACK_OVERFLOW, "depth", depth + 1, "stack",
          image.options().stackBytes());
    }
    int end = newBase + info.registerCount();
    if (end > registers.length) {
      registers = Arrays.copyOf(registers, Math.max(end, registers.length * 2));
    }
    // The callee's kept parameter registers hold the caller's window values; all of its other
    // registers start at zero.
    Arrays.fill(registers, newBase + kept, end, 0L);
    int top = depth == 0 ? memory.size() : fp;
    // Zeroes from the new frame pointer up to the caller's, so no earlier frame's bytes show
    // through in a replay.
    Arrays.fill(memory.bytes, (int) pointer, top, (byte) 0);
    if (depth == frameFunction.length) {
      int size = depth * 2;
      frameFunction = Arrays.copyOf(frameFunction, size);
      framePc = Arrays.copyOf(framePc, size);
      frameBase = Arrays.copyOf(frameBase, size);
      framePointer = Arrays.copyOf(framePointer, size);
    }
    if (depth > 0) {
      // The caller's saved pc is the call instruction itself; leave() reads its result register
      // from it.
      framePc[depth - 1] = pc;
    }
    frameFunction[depth] = function;
    frameBase[depth] = newBase;
    framePointer[depth] = (int) pointer;
    depth++;
    base = newBase;
    fp = (int) pointer;
    lowestFrame = Math.min(lowestFrame, fp);
    pc = info.entryPc();
  }

  private void enter(int function, int newBase) {
    enter(function, newBase, 0);
  }

  private void call(int function, int window) {
    int callerRegisters = program().function(frameFunction[depth - 1]).registerCount();
    // Only registers inside the caller's frame are carried over; e.g. 10 caller registers, window
    // 8 and 3 parameters keep 2.
    int kept = Math.min(program().function(function).parameterCount(), callerRegisters - window);
    enter(function, base + window, kept);
  }

  private void leave(long value) {
    depth--;
    if (depth == 0) {
      status = VmStatus.HALTED;
      // The outermost return ends the program, its value truncated to the int exit code.
      exitCode = (int) value;
      returned = true;
      returnValue = value;
      return;
    }
    base = frameBase[depth - 1];
    fp = framePointer[depth - 1];
    pc = framePc[depth - 1];
    // CALL and CALL_INDIRECT are both four words with the result register fourth, so one path
    // serves both.
    registers[base + code[pc + 3]] = value;
    pc += 4;
  }

  private void host(int at) {
    int index = code[at + 1];
    SyscallDescriptor descriptor = image.host()[index];
    // execute() has already charged the SYSCALL's own cycle.
    cycles += image.costs()[index] - 1;
    int from = base + code[at + 2];
    // A copy, so the handler cannot write the registers through the array.
    long[] arguments = Arrays.copyOfRange(registers, from, from + descriptor.argumentCount());
    inHost = true;
    suspending = false;
    halting = false;
    long value;
    try {
      value = descriptor.handler().call(this, arguments);
    } finally {
      // Cleared even when the handler throws, so a later suspend() or halt() outside a handler is
      // refused.
      inHost = false;
    }
    // On halt or suspension pc stays on the SYSCALL and the handler's result is dropped.
    if (halting) {
      status = VmStatus.HALTED;
    } else if (suspending) {
      status = VmStatus.SUSPENDED;
    } else {
      registers[base + code[at + 3]] = value;
      pc = at + 4;
    }
  }

  private void execute() {
    int[] c = code;
    int at = pc;
    long[] r = registers;
    int b = base;
    // The cycle is charged before decoding, even for an instruction that faults.
    cycles++;
    Opcode op = OPCODES[c[at]];
    switch (op) {
      case CONST_I32, CONST_F32 -> {
        r[b + c[at + 1]] = c[at + 2];
        pc = at + 3;
      }
      case CONST_I64, CONST_F64 -> {
        // The low word is masked so its sign does not spread into the high half; e.g. low -1 and
        // high 0 give 0xFFFF_FFFF.
        r[b + c[at + 1]] = c[at + 2] & 0xFFFF_FFFFL | (long) c[at + 3] << 32;
        pc = at + 4;
      }
      case MOVE -> {
        r[b + c[at + 1]] = r[b + c[at + 2]];
        pc = at + 3;
      }
      case LOAD_I8_S, LOAD_I8_U, LOAD_I16_S, LOAD_I16_U, LOAD_I32, LOAD_I64, LOAD_F32, LOAD_F64 -> {
        // The offset is a signed int added to the full 64-bit base.
        long address = r[b + c[at + 2]] + c[at + 3];
        r[b + c[at + 1]] = switch (op) {
          case LOAD_I8_S -> (byte) memory.load(address, 1);
          case LOAD_I8_U -> memory.load(address, 1);
          case LOAD_I16_S -> (short) memory.load(address, 2);
          case LOAD_I16_U -> memory.load(address, 2);
          case LOAD_I32, LOAD_F32 -> (int) memory.load(address, 4);
          default -> memory.load(address, 8);
        };
        pc = at + 4;
      }
      case STORE_I8, STORE_I16, STORE_I32, STORE_I64, STORE_F32, STORE_F64 -> {
        int width = switch (op) {
          case STORE_I8 -> 1;
          case STORE_I16 -> 2;
          case STORE_I32, STORE_F32 -> 4;
          default -> 8;
        };
        memory.store(r[b + c[at + 1]] + c[at + 3], width, r[b + c[at + 2]]);
        pc = at + 4;
      }
      case ADDR_LOCAL -> {
        r[b + c[at + 1]] = (long) fp + c[at + 2];
        pc = at + 3;
      }
      case ADDR_GLOBAL -> {
        r[b + c[at + 1]] = image.globals()[c[at + 2]];
        pc = at + 3;
      }
      case ADDR_CONST -> {
        r[b + c[at + 1]] = image.constants()[c[at + 2]];
        pc = at + 3;
      }
      case ADDR_FUNCTION -> {
        r[b + c[at + 1]] = FunctionAddress.of(c[at + 2]);
        pc = at + 3;
      }
      case MEMCPY -> {
        memory.copy(r[b + c[at + 1]], r[b + c[at + 2]], c[at + 3]);
        pc = at + 4;
      }
      case MEMSET -> {
        memory.fill(r[b + c[at + 1]], (byte) r[b + c[at + 2]], c[at + 3]);
        pc = at + 4;
      }
      case CALL -> call(c[at + 1], c[at + 2]);
      case CALL_INDIRECT -> {
        long callee = r[b + c[at + 1]];
        if (!FunctionAddress.isFunction(callee) || FunctionAddress.indexOf(callee) >= program().functions().size()) {
          throw new VmFault(DiagnosticCode.INVALID_FUNCTION_POINTER, "address", "0x" + Long.toHexString(callee));
        }
        call(FunctionAddress.indexOf(callee), c[at + 2]);
      }
      case SYSCALL -> host(at);
      case JUMP -> pc = c[at + 1];
      case JUMP_IF -> pc = r[b + c[at + 1]] != 0 ? c[at + 2] : at + 3;
      case JUMP_IFNOT -> pc = r[b + c[at + 1]] == 0 ? c[at + 2] : at + 3;
      case SWITCH_I32 -> {
        int value = (int) r[b + c[at + 1]];
        int target = c[at + 3];
        // After the value register come the pair count and the default target, then case and
        // target pairs; the first match wins.
        for (int pair = at + 4, end = pair + 2 * c[at + 2]; pair < end; pair += 2) {
          if (c[pair] == value) {
            target = c[pair + 1];
            break;
          }
        }
        pc = target;
      }
      case RET -> leave(r[b + c[at + 1]]);
      case RET_VOID -> leave(0);
      case TRAP -> throw new VmFault(DiagnosticCode.TRAP, "reason", c[at + 1]);
      case UNREACHABLE -> throw new VmFault(DiagnosticCode.UNREACHABLE_CODE);
      default -> {
        // The remaining operators are told apart by length: four words are binary, any other
        // length is unary.
        if (op.fixedLength() == 4) {
          r[b + c[at + 1]] = Arithmetic.binary(op, r[b + c[at + 2]], r[b + c[at + 3]]);
        } else {
          r[b + c[at + 1]] = Arithmetic.unary(op, r[b + c[at + 2]]);
        }
        pc = at + op.fixedLength();
      }
    }
  }

  // -- Host state -----------------------------------------------------------------------------

  /** A copy of the console output so far. */
  public byte[] consoleBytes() {
    return Arrays.copyOf(console, consoleLength);
  }

  public int consoleLength() {
    return consoleLength;
  }

  /** The console output as UTF-8 text. */
  public String consoleOutput() {
    return new String(console, 0, consoleLength, StandardCharsets.UTF_8);
  }

  /**
   * Appends to the console, up to its limit.
   *
   * @return the bytes kept
   */
  public int writeConsole(byte[] bytes) {
    // Bytes past the limit are dropped without error; the result is 0 once the limit is reached.
    int kept = Math.max(0, Math.min(bytes.length, image.options().consoleLimitBytes() - consoleLength));
    if (consoleLength + kept > console.length) {
      console = Arrays.copyOf(console, Math.max(consoleLength + kept, console.length * 2));
    }
    System.arraycopy(bytes, 0, console, consoleLength, kept);
    consoleLength += kept;
    return kept;
  }

  /** A copy of the host's value under {@code key}, or null. */
  public byte @Nullable [] hostState(String key) {
    byte[] value = hostState.get(key);
    // Cloned both ways so no caller shares the stored array.
    return value == null ? null : value.clone();
  }

  /** Sets the host's value under {@code key}, kept with the machine; null removes it. */
  public void hostState(String key, byte @Nullable [] value) {
    if (value == null) {
      hostState.remove(key);
    } else {
      hostState.put(key, value.clone());
    }
  }

  /** The next 64 bits of the machine's random sequence, seeded from {@link VmOptions#seed}. */
  public long nextRandom() {
    // The sequence depends only on the seed and the number of draws, and fork and snapshot carry
    // its state, so a replay draws the same values.
    random += 0x9E37_79B9_7F4A_7C15L;
    long mixed = (random ^ random >>> 30) * 0xBF58_476D_1CE4_E5B9L;
    mixed = (mixed ^ mixed >>> 27) * 0x94D0_49BB_1331_11EBL;
    return mixed ^ mixed >>> 31;
  }

  // -- Copies -----------------------------------------------------------------------------------

  /** A deep copy sharing the program and the host functions, without a trace. */
  public VirtualMachine fork() {
    // The trace and the host-call flags are not carried over.
    VirtualMachine copy = new VirtualMachine(image);
    copy.adopt(this);
    return copy;
  }

  private void adopt(VirtualMachine from) {
    memory = new VmMemory(from.memory);
    status = from.status;
    pc = from.pc;
    cycles = from.cycles;
    registers = from.registers.clone();
    depth = from.depth;
    frameFunction = from.frameFunction.clone();
    framePc = from.framePc.clone();
    frameBase = from.frameBase.clone();
    framePointer = from.framePointer.clone();
    base = from.base;
    fp = from.fp;
    exitCode = from.exitCode;
    returned = from.returned;
    returnValue = from.returnValue;
    fault = from.fault;
    // Cleared first because restore() adopts into a machine that already holds diagnostics and
    // host state.
    diagnostics.clear();
    diagnostics.addAll(from.diagnostics);
    console = from.console.clone();
    consoleLength = from.consoleLength;
    hostState.clear();
    hostState.putAll(from.hostState);
    random = from.random;
    lowestFrame = from.lowestFrame;
  }

  /** The whole machine state, the live stack and static data of its memory included. */
  public VmSnapshot snapshot() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(buffer)) {
      out.writeInt(MAGIC);
      out.writeInt(VERSION);
      out.writeInt(image.fingerprint());
      // Stored as an ordinal, so reordering VmStatus needs a new VERSION.
      out.writeByte(status.ordinal());
      out.writeInt(pc);
      out.writeLong(cycles);
      out.writeInt(exitCode);
      out.writeLong(random);
      out.writeInt(lowestFrame);
      out.writeInt(depth);
      for (int index = 0; index < depth; index++) {
        out.writeInt(frameFunction[index]);
        out.writeInt(index == depth - 1 ? pc : framePc[index]);
      }
      // Only the registers up to the end of the top frame's window are saved.
      int used = depth == 0 ? 0 : base + program().function(frameFunction[depth - 1]).registerCount();
      for (int index = 0; index < used; index++) {
        out.writeLong(registers[index]);
      }
      int stack = depth == 0 ? memory.size() : fp;
      // Only the static data and the live stack are saved, not the space between them.
      out.write(memory.bytes, memory.dataStart(), memory.heapEnd() - memory.dataStart());
      out.writeInt(stack);
      out.write(memory.bytes, stack, memory.size() - stack);
      out.writeInt(consoleLength);
      out.write(console, 0, consoleLength);
      out.writeInt(diagnostics.size());
      for (Diagnostic diagnostic : diagnostics) {
        SnapshotCodec.writeDiagnostic(diagnostic, out);
      }
      out.writeBoolean(fault != null);
      if (fault != null) {
        SnapshotCodec.writeDiagnostic(fault, out);
      }
      out.writeInt(hostState.size());
      for (Map.Entry<String, byte[]> entry : hostState.entrySet()) {
        // writeUTF limits a key to 65535 encoded bytes; a longer one ends the snapshot with an
        // exception.
        out.writeUTF(entry.getKey());
        out.writeInt(entry.getValue().length);
        out.write(entry.getValue());
      }
    } catch (IOException e) {
      throw new UncheckedIOException("In-memory snapshot cannot fail", e);
    }
    return new VmSnapshot(buffer.toByteArray());
  }

  /**
   * Replaces this machine's state with a snapshot of a machine of the same program. The trace
   * stays as it is.
   *
   * @throws IllegalArgumentException when the snapshot is corrupt or of another program
   */
  public void restore(VmSnapshot snapshot) {
    // The state is read into a fresh machine and adopted only on success, so a corrupt snapshot
    // leaves this one unchanged.
    VirtualMachine read = new VirtualMachine(image);
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot.bytes()))) {
      read.read(in);
      if (in.available() > 0) {
        throw new IOException("trailing bytes");
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Corrupt VM snapshot: " + e.getMessage(), e);
    }
    adopt(read);
  }

  private void read(DataInputStream in) throws IOException {
    if (in.readInt() != MAGIC || in.readInt() != VERSION || in.readInt() != image.fingerprint()) {
      throw new IOException("not a snapshot of this program");
    }
    int state = in.readUnsignedByte();
    if (state >= VmStatus.values().length) {
      throw new IOException("status " + state);
    }
    VmStatus readStatus = VmStatus.values()[state];
    int readPc = in.readInt();
    cycles = in.readLong();
    exitCode = in.readInt();
    random = in.readLong();
    int lowest = in.readInt();
    int frames = SnapshotCodec.sized(in, 8);
    int[] functions = new int[frames];
    int[] pcs = new int[frames];
    for (int index = 0; index < frames; index++) {
      functions[index] = in.readInt();
      pcs[index] = in.readInt();
      int function = functions[index];
      // A frame's pc must start an instruction of its own function, and every frame below the top
      // must wait on a call.
      if (function < 0 || function >= program().functions().size() || !starts(function, pcs[index])
          || index < frames - 1 && !isCall(pcs[index])) {
        throw new IOException("frame " + index + " at pc " + pcs[index]);
      }
      // Only a direct CALL names its callee; an indirect call's target cannot be checked here.
      if (index > 0 && code[pcs[index - 1]] == Opcode.CALL.ordinal() && code[pcs[index - 1] + 1] != function) {
        throw new IOException("frame " + index + " is not the callee of its caller");
      }
      try {
        // Rebuilding the frames with enter() recomputes bases and frame pointers and repeats the
        // stack check instead of reading them.
        enter(function, index == 0 ? 0 : base + code[pcs[index - 1] + 2]);
      } catch (VmFault overflow) {
        throw new IOException("frames past the stack");
      }
    }
    // enter() saved entry pcs for the callers; these replace them with the read ones.
    System.arraycopy(pcs, 0, framePc, 0, frames);
    pc = frames > 0 ? pcs[frames - 1] : readPc;
    status = readStatus;
    lowestFrame = lowest;
    // A RUNNING machine needs a frame, and a SUSPENDED one must sit on a SYSCALL.
    if (pc < 0 || pc >= code.length || status == VmStatus.RUNNING && frames == 0
        || status == VmStatus.SUSPENDED && (frames == 0 || code[pc] != Opcode.SYSCALL.ordinal())) {
      throw new IOException(status + " at pc " + pc);
    }
    int registerCount = frames == 0 ? 0 : base + program().function(frameFunction[frames - 1]).registerCount();
    for (int index = 0; index < registerCount; index++) {
      registers[index] = in.readLong();
    }
    in.readFully(memory.bytes, memory.dataStart(), memory.heapEnd() - memory.dataStart());
    int stack = in.readInt();
    // The saved stack must begin at the rebuilt top frame pointer, and the lowest frame must lie
    // inside the stack region, at or below that start.
    if (stack != (frames == 0 ? memory.size() : fp) || lowestFrame < memory.stackStart()
        || lowestFrame > stack) {
      throw new IOException("stack from " + stack);
    }
    in.readFully(memory.bytes, stack, memory.size() - stack);
    consoleLength = SnapshotCodec.sized(in, 1);
    console = new byte[Math.max(consoleLength, 1)];
    in.readFully(console, 0, consoleLength);
    int count = SnapshotCodec.sized(in, 1);
    for (int index = 0; index < count; index++) {
      diagnostics.add(SnapshotCodec.readDiagnostic(in));
    }
    fault = in.readBoolean() ? SnapshotCodec.readDiagnostic(in) : null;
    int keys = SnapshotCodec.sized(in, 6);
    for (int index = 0; index < keys; index++) {
      String key = in.readUTF();
      byte[] value = new byte[SnapshotCodec.sized(in, 1)];
      in.readFully(value);
      hostState.put(key, value);
    }
  }

  /**
   * The verifier's bit set of instruction starts is indexed by offset from the function's entry
   * pc.
   */
  private boolean starts(int function, int at) {
    int offset = at - program().function(function).entryPc();
    return offset >= 0 && offset < program().function(function).codeLength()
        && image.starts().get(function).get(offset);
  }

  private boolean isCall(int at) {
    return code[at] == Opcode.CALL.ordinal() || code[at] == Opcode.CALL_INDIRECT.ordinal();
  }
}
