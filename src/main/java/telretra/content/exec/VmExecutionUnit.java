package telretra.content.exec;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.ItemStack;
import telretra.content.world.PlayerSession;
import telretra.content.world.WorldCommand;
import telretra.i18n.MessageKey;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.libc.Stdin;
import telretra.lang.libc.Stdio;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.LoadResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmSnapshot;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;
import telretra.lang.vm.debug.TraceRing;

/// Runs one device program on [VirtualMachine].
public final class VmExecutionUnit implements ExecutionUnit {
    /// The console stream coming from a VM.
    public static final MessageKey CONSOLE_KEY = new MessageKey("runtime.console");
    /**
     * Key for the diagnostics this unit forwards, both from the VM's diagnostic list and from an
     * overheat.
     */
    public static final MessageKey DIAGNOSTIC_KEY = new MessageKey("runtime.diagnostic");

    private final VirtualMachine vm;
    private final BotBindings bindings;
    private final PlayerSession session;
    private final DiagnosticRenderer renderer;
    private final @Nullable SourceManager sources;
    private final DebugSession debugger;

    private DebugSession.Mode stepMode = DebugSession.Mode.STEP_INTO;
    private boolean slow;
    private long keyframeMaxBytes;
    private int consoleForwarded;
    private int diagnosticsForwarded;

    /**
     * The command the machine is parked on. Together with resumePending and resumeValue this is
     * the resume protocol: complete() sets resumePending, and the next slice resumes the VM with
     * resumeValue and clears blocked.
     */
    private BotBindings.@Nullable Pending blocked;
    private boolean resumePending;
    private long resumeValue;
    /**
     * Remaining ticks an unanswered line read may wait; capped at 20 * 30 both when set and when
     * restored.
     */
    private int readTicksLeft;
    /**
     * dataHash, stackImage and callersStart are the baseline memoryChangedOutsideFrame compares
     * against; they must be re-taken whenever VM memory is replaced, as the constructor and
     * readState do.
     */
    private long dataHash;
    private byte[] stackImage;
    private int callersStart;
    private @Nullable Overheat overheat;

    /// True while a slice is running under [#guarded], so host edits cannot race it.
    private boolean inSlice;

    /// One overheated unit: its diagnostic and the source lines of the loop it was caught in.
    ///
    /// @param diagnostic the no-progress-loop diagnostic
    /// @param sourceId source the range lies within, or 0 when no line was recorded
    /// @param from first line of that range
    /// @param to last line of that range
    /// @param ticks the tick count reported with the overheat
    public record Overheat(Diagnostic diagnostic, int sourceId, int from, int to, int ticks) {}

    /// Result of loading a unit.
    public sealed interface Load {
        /// Loaded and ready to run.
        public record Ready(VmExecutionUnit unit) implements Load {}

        /// Refused, with structured reasons.
        public record Refused(List<VerificationProblem> problems) implements Load {
            public Refused {
                // Defensive copy so later changes to the caller's list cannot alter a refusal.
                problems = List.copyOf(problems);
            }

            /// Formats the reasons one per line, for display.
            public String text() {
                StringBuilder text = new StringBuilder();
                for (VerificationProblem problem : problems) {
                    text.append(problem).append('\n');
                }
                return text.toString();
            }
        }
    }

    private VmExecutionUnit(VirtualMachine vm, BotBindings bindings, PlayerSession session,
            DiagnosticRenderer renderer, @Nullable SourceManager sources) {
        this.vm = vm;
        this.bindings = bindings;
        this.session = session;
        this.renderer = renderer;
        this.sources = sources;
        // The trace ring reads the same program and sources, so lines() can map pcs back to source
        // lines.
        debugger = new DebugSession(vm, sources, new TraceRing(vm.program(), sources, vm));
        // Take the progress baseline at load time, so the first slice compares against the freshly
        // loaded memory.
        dataHash = hashData();
        stackImage = copyStack();
        callersStart = callersStart();
    }

    /// Loads `program`, using `renderer` for runtime diagnostics and `session` for messages
    /// and input.
    public static Load load(BytecodeProgram program, VmOptions options, PlayerSession session,
            DiagnosticRenderer renderer) {
        return load(program, options, session, renderer, null);
    }

    /// Loads `program`, using `renderer` for runtime diagnostics, `session` for messages
    /// and input, and `sources` for source attribution when not `null`.
    public static Load load(BytecodeProgram program, VmOptions options, PlayerSession session,
            DiagnosticRenderer renderer, @Nullable SourceManager sources) {
        BotBindings bindings = new BotBindings();
        return switch (VirtualMachine.load(program, bindings.table(), options)) {
            case LoadResult.Loaded loaded ->
                new Load.Ready(new VmExecutionUnit(loaded.vm(), bindings, session, renderer, sources));
            case LoadResult.Refused refused -> new Load.Refused(refused.problems());
        };
    }

    /// Loads `program` and restores `bytes` into it, preserving the blocked command and resume
    /// point. A corrupt snapshot refuses instead of crashing. A positive `remainingTicks` caps
    /// the duration of a restored blocked command.
    public static Load restore(BytecodeProgram program, VmOptions options, PlayerSession session,
            DiagnosticRenderer renderer, byte[] bytes, int remainingTicks) {
        Load load = load(program, options, session, renderer);
        return load instanceof Load.Ready ready ? ready.unit().restore(bytes, remainingTicks) : load;
    }

    public Load restore(byte[] bytes, int remainingTicks) {
        try {
            // readState may have partly overwritten this unit before failing, so a refused restore
            // leaves this unit unusable; only the Ready result is meant to be run.
            readState(bytes);
        } catch (IOException | IllegalArgumentException e) {
            return new Load.Refused(List.of(
                new VerificationProblem(-1, -1, VerificationRule.UNRESOLVED_SYSCALL,
                    "corrupt unit snapshot: " + e.getMessage())));
        }
        BotBindings.Pending pending = blocked;
        // A restored command that is neither already resumed nor unlimited is cut down to the time
        // left. For example, a 40-tick command restored with remainingTicks 15 waits min(15, 40) =
        // 15 ticks.
        if (pending != null && !resumePending && remainingTicks > 0) {
            blocked = new BotBindings.Pending(pending.command(),
                    Math.min(remainingTicks, pending.ticks()), pending.onSuccess(),
                    pending.onFailure(), pending.readsLine());
        }
        return new Load.Ready(this);
    }

    @Override
    public void overheated(int ticks) {
        // Building the diagnostic reads frames and memory, which must not change under a running
        // slice.
        checkOwned("overheated");
        List<FrameView> frames = vm.frames();
        int[] loop = loopLines(frames);
        Diagnostic diagnostic = Diagnostic.of(DiagnosticCode.NO_PROGRESS_LOOP,
                frames.isEmpty() ? Span.NONE : frames.getLast().span(),
                "from", loop[1], "to", loop[2], "ticks", ticks);
        overheat = new Overheat(diagnostic, loop[0], loop[1], loop[2], ticks);
        session.send(DIAGNOSTIC_KEY, Map.of("code", diagnostic.code().id(),
                "text", renderer.render(diagnostic)));
    }

    /// This unit's overheat diagnostic, or `null` when it has not overheated.
    public @Nullable Overheat overheat() {
        return overheat;
    }

    /// The source range of the innermost backward jump enclosing a frame's pc, searched from
    /// the innermost frame outwards; falls back to the top frame's own line.
    private int[] loopLines(List<FrameView> frames) {
        BytecodeProgram program = vm.program();
        int[] code = program.code();
        List<BitSet> starts = Verifier.instructionStarts(program);
        // Innermost frame first, so the loop reported is the one the program is actually spinning
        // in, not an enclosing caller's.
        for (FrameView frame : frames.reversed()) {
            FunctionInfo function = program.function(frame.function());
            BitSet offsets = starts.get(frame.function());
            int first = -1;
            int last = -1;
            // Only real instruction starts are decoded. Scanning every word would misread operands
            // as opcodes.
            for (int offset = offsets.nextSetBit(0); offset >= 0; offset = offsets.nextSetBit(offset + 1)) {
                int at = function.entryPc() + offset;
                Opcode opcode = Opcode.decode(code[at]);
                if (opcode == Opcode.JUMP || opcode == Opcode.JUMP_IF || opcode == Opcode.JUMP_IFNOT) {
                    // The jump target is taken to be the last word of the fixed-length encoding
                    // and is compared against frame-relative pcs. A jump is a loop around the pc
                    // when target <= pc <= jump; the largest target wins, which gives the tightest
                    // enclosing loop.
                    int target = code[at + opcode.fixedLength() - 1];
                    if (target <= frame.pc() && frame.pc() <= at && target > first) {
                        first = target;
                        last = at;
                    }
                }
            }
            if (first >= 0) {
                return lines(first, last);
            }
        }
        // With no backward jump in any frame, the range is just the top frame's pc. With no frames
        // at all it is all zeros.
        return frames.isEmpty() ? new int[3] : lines(frames.getLast().pc(), frames.getLast().pc());
    }

    /// The [sourceId, from, to] line range `first..last` covers, or zeros when no pc there
    /// has a recorded line.
    private int[] lines(int first, int last) {
        TraceRing ring = debugger.ring();
        int sourceId = -1;
        int from = 0;
        int to = 0;
        for (int pc = first; pc <= last; pc++) {
            int packed = ring.lineOf(pc);
            // Packed line info is the source id in the high bits above 20 and the line in the low
            // 20 bits. After the first hit, pcs from another source are skipped, so the range
            // never mixes files.
            if (packed < 0 || (sourceId >= 0 && packed >>> 20 != sourceId)) {
                continue;
            }
            // For example, a packed value of (3 << 20) | 17 gives source 3, line 17.
            int line = packed & 0xFFFFF;
            from = sourceId < 0 ? line : Math.min(from, line);
            to = sourceId < 0 ? line : Math.max(to, line);
            sourceId = packed >>> 20;
        }
        // sourceId stays -1 when nothing was found. It is reported as 0 with from and to at 0,
        // matching Overheat's "no line recorded".
        return new int[] { Math.max(sourceId, 0), from, to };
    }

    /// Sets the action speed, in percent, the bindings enforce.
    public void setActionSpeed(int percent) {
        bindings.setActionSpeed(percent);
    }

    /// The underlying machine, for inspection surfaces.
    public VirtualMachine vm() {
        return vm;
    }

    /// The source manager, or `null` when the unit runs without source attribution.
    public @Nullable SourceManager sources() {
        return sources;
    }

    /// The diagnostic renderer the unit forwards runtime diagnostics with.
    public DiagnosticRenderer renderer() {
        return renderer;
    }

    /// The timeline, for the interactive debug controls.
    public DebugSession debugger() {
        return debugger;
    }

    /// Arms the next debug slice's keyframe budget.
    public void armKeyframe(long maxBytes) {
        keyframeMaxBytes = maxBytes;
    }

    /// Hand-debugging control: how the next stepped run advances.
    public void stepMode(DebugSession.Mode mode) {
        stepMode = mode;
    }

    /// Switches slow mode; returns the new state.
    public boolean toggleSlow() {
        slow = !slow;
        return slow;
    }

    /// True while slow inspection is on.
    public boolean slow() {
        return slow;
    }

    /// True when the last stop was a debug stop.
    @Override
    public boolean debugStopped() {
        return debugger.lastStop() != DebugSession.Stop.NONE;
    }

    /// Rewinds `lines` lines with the bindings in replay mode.
    public boolean rewind(int lines) {
        checkOwned("rewind");
        // Replay mode must be cleared even when stepping throws, or later live slices would also
        // run as replays.
        bindings.replaying(true);
        try {
            return debugger.stepBack(lines);
        } finally {
            bindings.replaying(false);
        }
    }

    /// Advances `lines` lines with the bindings in replay mode.
    public boolean forward(int lines) {
        checkOwned("forward");
        bindings.replaying(true);
        try {
            return debugger.stepForward(lines);
        } finally {
            bindings.replaying(false);
        }
    }

    @Override
    public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
        return guarded(cycleBudget, context, false);
    }

    @Override
    public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
        return guarded(cycleBudget, context, true);
    }

    private ExecutionStatus guarded(long cycleBudget, ExecutionContext context, boolean oneLine) {
        // Guards against reentry from the host, for example a binding calling back into run while
        // a slice is on the stack.
        if (inSlice) {
            throw new IllegalStateException("unit is already running a slice");
        }
        inSlice = true;
        try {
            return slice(cycleBudget, context, oneLine);
        } finally {
            inSlice = false;
            // Runs even when the slice throws, so the bindings never keep per-slice state into the
            // next slice.
            bindings.endSlice();
        }
    }

    private ExecutionStatus slice(long cycleBudget, ExecutionContext context, boolean oneLine) {
        DebugSession.Mode mode = DebugSession.Mode.CONTINUE;
        if (oneLine) {
            // A manual step uses the chosen step mode once, or slow mode while it is on.
            mode = slow ? DebugSession.Mode.SLOW : stepMode;
            // The chosen mode is consumed by one step, and later steps fall back to STEP_INTO.
            stepMode = DebugSession.Mode.STEP_INTO;
        }
        BotBindings.Pending restored = blocked;
        // A blocked command that has not been completed is re-issued without running the VM. The
        // actor is rebound to the current bot, because a restored snapshot may carry another
        // entity's id. It reports 0 cycles used.
        if (restored != null && !resumePending) {
            WorldCommand command = withActor(restored.command(), context.self().id());
            blocked = new BotBindings.Pending(command, restored.ticks(), restored.onSuccess(),
                    restored.onFailure(), restored.readsLine());
            return new ExecutionStatus.Blocked(0, command, restored.ticks());
        }
        if (resumePending) {
            // The value must be delivered before running, so the suspended syscall returns the
            // action's result.
            vm.resume(resumeValue);
            resumePending = false;
            blocked = null;
        }
        bindings.beginSlice(context);
        long before = vm.cycles();
        // The machine is still suspended, for example after a completed read, so retry re-executes
        // the parked instruction before running on.
        if (vm.status() == VmStatus.SUSPENDED) {
            vm.retry();
        }
        debugger.beginSlice(keyframeMaxBytes);
        VmStatus status = debugger.run(cycleBudget, mode);
        long used = vm.cycles() - before;
        // A terminal status flushes even a trailing partial UTF-8 character, since no later slice
        // will complete it.
        boolean wroteConsole = forwardConsole(status == VmStatus.HALTED || status == VmStatus.FAULTED);
        forwardDiagnostics();
        // A slice made progress when it had a world effect, wrote to the console, or changed
        // memory outside its own frame.
        boolean progressed = bindings.worldEffect() || wroteConsole
                || memoryChangedOutsideFrame();
        return switch (status) {
            case RUNNING -> new ExecutionStatus.Running(used, progressed);
            case SUSPENDED -> {
                BotBindings.Pending pending = bindings.pending()
                    .orElseGet(() -> BotBindings.Pending.read(context.self().id()));
                blocked = pending;
                if (pending.readsLine()) {
                    // Bounded so a missing operator cannot hold the bot blocked forever.
                    readTicksLeft = 20 * 30;
                }
                yield new ExecutionStatus.Blocked(used, pending.command(), pending.ticks());
            }
            case HALTED -> new ExecutionStatus.Halted(used, vm.exitCode());
            case FAULTED -> {
                Diagnostic fault = vm.fault();
                yield new ExecutionStatus.Faulted(used,
                    fault == null ? "E4118" : fault.code().id());
            }
        };
    }

    /// Completes the pending action: reads feed the line or end the read, others resume
    /// with the pending action's success or failure value.
    @Override
    public void complete(ExecutionUnit.ActionResult result) {
        checkOwned("complete");
        BotBindings.Pending pending = blocked;
        if (pending == null) {
            throw new IllegalStateException("No blocking action to complete");
        }
        if (pending.readsLine()) {
            Optional<String> line = session.readLine();
            // A line that arrived is handed to libc and ends the block. The next slice then
            // retries the read rather than resuming with a value.
            if (line.isPresent()) {
                Stdin.deliver(vm, line.get());
            } else {
                // The deadline is for unanswered waiting, not for an open panel.
                if (!session.holdsInput()) {
                    // Each unanswered completion spends the pending command's tick count from the
                    // read deadline.
                    readTicksLeft -= pending.ticks();
                }
                if (readTicksLeft > 0) {
                    return; // Stay blocked; the pending command repeats next tick.
                }
                // The deadline has run out, so the read is ended without input and the unit
                // unblocks.
                Stdin.endRead(vm);
            }
            blocked = null;
            return;
        }
        // Nothing reaches the VM here; the value is applied at the start of the next slice.
        resumeValue = result.succeeded() ? pending.onSuccess() : pending.onFailure();
        resumePending = true;
    }

    /// True when the machine is parked on a read.
    @Override
    public boolean awaitingInput() {
        BotBindings.Pending pending = blocked;
        return pending != null && pending.readsLine();
    }

    @Override
    public long peakMemoryBytes() {
        return vm.peakMemoryBytes();
    }

    @Override
    public long cycles() {
        return vm.cycles();
    }

    /// The part of this unit's console output that has been forwarded so far.
    @Override
    public String forwardedConsole() {
        byte[] console = vm.consoleBytes();
        // The count is clamped because a restored consoleForwarded may not match the console
        // length.
        return new String(console, 0, Math.clamp(consoleForwarded, 0, console.length),
            StandardCharsets.UTF_8);
    }

    /**
     * Version 2 added readsLine and readTicksLeft. Version 1 snapshots still load, and their read
     * state defaults to false and 0.
     */
    static final int SNAPSHOT_SCHEMA = 2;

    /// Serializes the whole unit: the VM snapshot, how much has already been forwarded, and
    /// any blocked command with its remaining time.
    /// It supplements [#vm()]`.snapshot()` with forwarding state.
    public byte[] snapshot() {
        checkOwned("snapshot");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(SNAPSHOT_SCHEMA);
            byte[] vmBytes = vm.snapshot().bytes();
            // The VM bytes are length-prefixed so readState can bound and skip them independently.
            out.writeInt(vmBytes.length);
            out.write(vmBytes);
            out.writeInt(consoleForwarded);
            out.writeInt(diagnosticsForwarded);
            out.writeBoolean(resumePending);
            out.writeLong(resumeValue);
            out.writeBoolean(blocked != null);
            if (blocked != null) {
                writeCommand(out, blocked.command());
                out.writeInt(blocked.ticks());
                out.writeLong(blocked.onSuccess());
                out.writeLong(blocked.onFailure());
                out.writeBoolean(blocked.readsLine());
                out.writeInt(readTicksLeft);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("In-memory snapshot cannot fail", e);
        }
        return buffer.toByteArray();
    }

    private void readState(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int schema = in.readInt();
            if (schema < 1 || schema > SNAPSHOT_SCHEMA) {
                throw new IOException("unsupported unit snapshot schema " + schema);
            }
            int length = in.readInt();
            // Rejects negative or oversized lengths before allocating, so a corrupt length cannot
            // force a huge array.
            if (length < 0 || length > in.available()) {
                throw new IOException("VM snapshot length " + length + " exceeds the unit snapshot");
            }
            byte[] vmBytes = new byte[length];
            in.readFully(vmBytes);
            vm.restore(new VmSnapshot(vmBytes));
            consoleForwarded = in.readInt();
            diagnosticsForwarded = in.readInt();
            resumePending = in.readBoolean();
            resumeValue = in.readLong();
            if (in.readBoolean()) {
                WorldCommand command = readCommand(in);
                int ticks = in.readInt();
                long onSuccess = in.readLong();
                long onFailure = in.readLong();
                // For schema 1 the && skips the read, because those fields were never written.
                boolean readsLine = schema >= 2 && in.readBoolean();
                readTicksLeft = schema >= 2 ? Math.min(in.readInt(), 20 * 30) : 0;
                blocked = new BotBindings.Pending(command, ticks, onSuccess, onFailure,
                        readsLine);
            } else {
                blocked = null;
            }
            // The baseline is refreshed so the first slice after a restore does not count the
            // restore itself as progress.
            dataHash = hashData();
            stackImage = copyStack();
            callersStart = callersStart();
        }
    }

    private void checkOwned(String what) {
        if (inSlice) {
            throw new IllegalStateException(what + "() while the unit is running a slice");
        }
    }

    static void writeCommand(DataOutputStream out, WorldCommand command) throws IOException {
        switch (command) {
            case WorldCommand.MoveEntity move -> {
                // The tag bytes 0 to 8 are persisted, so readCommand must use the same numbering
                // and existing values must never be renumbered.
                out.writeByte(0);
                out.writeLong(move.actor());
                writePos(out, move.destination());
            }
            case WorldCommand.TurnEntity turn -> {
                out.writeByte(1);
                out.writeLong(turn.actor());
                out.writeInt(turn.facing().value());
            }
            case WorldCommand.SetBlock set -> {
                out.writeByte(2);
                out.writeLong(set.actor());
                writePos(out, set.pos());
                out.writeUTF(set.state().toString());
            }
            case WorldCommand.Wait wait -> {
                out.writeByte(3);
                out.writeLong(wait.actor());
            }
            case WorldCommand.DigBlock dig -> {
                out.writeByte(4);
                out.writeLong(dig.actor());
                writePos(out, dig.pos());
                writeStack(out, dig.drop());
            }
            case WorldCommand.PlaceBlock place -> {
                out.writeByte(5);
                out.writeLong(place.actor());
                writePos(out, place.pos());
                writeStack(out, place.item());
            }
            case WorldCommand.UseItem use -> {
                out.writeByte(6);
                out.writeLong(use.actor());
                writePos(out, use.pos());
                writeStack(out, use.item());
            }
            case WorldCommand.StoreItem store -> {
                out.writeByte(7);
                out.writeLong(store.actor());
                writePos(out, store.pos());
                writeStack(out, store.stack());
            }
            case WorldCommand.WithdrawItem withdraw -> {
                out.writeByte(8);
                out.writeLong(withdraw.actor());
                writePos(out, withdraw.pos());
                writeStack(out, withdraw.stack());
            }
            // Only bot actions can be pending, so these kinds are never serialized.
            case WorldCommand.GiveItem give -> throw new IllegalStateException("not a bot action");
            case WorldCommand.TakeItem take -> throw new IllegalStateException("not a bot action");
            case WorldCommand.Say say -> throw new IllegalStateException("not a bot action");
            case WorldCommand.Emote emote -> throw new IllegalStateException("not a bot action");
            case WorldCommand.NetworkSend send -> throw new IllegalStateException("not a bot action");
        }
    }

    static WorldCommand readCommand(DataInputStream in) throws IOException {
        // The actor is read before dispatching, matching the order every writeCommand branch
        // writes in.
        int kind = in.readByte();
        long actor = in.readLong();
        return switch (kind) {
            case 0 -> new WorldCommand.MoveEntity(actor, readPos(in));
            case 1 -> new WorldCommand.TurnEntity(actor, Direction.fromValue(in.readInt()));
            case 2 -> new WorldCommand.SetBlock(actor, readPos(in),
                BlockState.of(in.readUTF()));
            case 3 -> new WorldCommand.Wait(actor);
            case 4 -> new WorldCommand.DigBlock(actor, readPos(in), readStack(in));
            case 5 -> new WorldCommand.PlaceBlock(actor, readPos(in), readStack(in));
            case 6 -> new WorldCommand.UseItem(actor, readPos(in), readStack(in));
            case 7 -> new WorldCommand.StoreItem(actor, readPos(in), readStack(in));
            case 8 -> new WorldCommand.WithdrawItem(actor, readPos(in), readStack(in));
            default -> throw new IOException("unknown command kind " + kind);
        };
    }

    private static WorldCommand withActor(WorldCommand command, long actor) {
        return switch (command) {
            case WorldCommand.MoveEntity move -> new WorldCommand.MoveEntity(actor, move.destination());
            case WorldCommand.TurnEntity turn -> new WorldCommand.TurnEntity(actor, turn.facing());
            case WorldCommand.SetBlock set -> new WorldCommand.SetBlock(actor, set.pos(), set.state());
            case WorldCommand.Wait wait -> new WorldCommand.Wait(actor);
            case WorldCommand.DigBlock dig -> new WorldCommand.DigBlock(actor, dig.pos(), dig.drop());
            case WorldCommand.PlaceBlock place -> new WorldCommand.PlaceBlock(actor, place.pos(), place.item());
            case WorldCommand.UseItem use -> new WorldCommand.UseItem(actor, use.pos(), use.item());
            case WorldCommand.StoreItem store -> new WorldCommand.StoreItem(actor, store.pos(), store.stack());
            case WorldCommand.WithdrawItem withdraw -> new WorldCommand.WithdrawItem(actor, withdraw.pos(),
                    withdraw.stack());
            // Commands without an actor field are passed through unchanged.
            default -> command;
        };
    }

    private static void writeStack(DataOutputStream out, ItemStack stack) throws IOException {
        out.writeUTF(stack.item().toString());
        out.writeInt(stack.count());
    }

    private static ItemStack readStack(DataInputStream in) throws IOException {
        ContentId item = ContentId.parse(in.readUTF());
        int count = in.readInt();
        // A count of 0 restores the shared EMPTY stack, whatever item id was written.
        return count == 0 ? ItemStack.EMPTY
            : new ItemStack(item, count);
    }

    private static void writePos(DataOutputStream out, BlockPos pos) throws IOException {
        out.writeInt(pos.x());
        out.writeInt(pos.y());
        out.writeInt(pos.z());
    }

    private static BlockPos readPos(DataInputStream in) throws IOException {
        return new BlockPos(in.readInt(), in.readInt(), in.readInt());
    }

    /// Streams grown console bytes once, labeling each span `stdout` or `stderr` from libc's
    /// recorded stderr ranges. Unless `terminal`, an incomplete trailing UTF-8 character waits
    /// for the next slice. Returns true when the console grew.
    private boolean forwardConsole(boolean terminal) {
        byte[] console = vm.consoleBytes();
        if (console.length <= consoleForwarded) {
            return false;
        }
        int limit = terminal ? console.length
            : completeUtf8End(console, consoleForwarded, console.length);
        int[] ranges = Stdio.stderrRanges(vm.hostState("libc.stderr"));
        // Stderr ranges that reach past the forwarded limit are kept, trimmed to start at the
        // limit, so their tail is labeled correctly in the next slice. Ranges that are fully
        // consumed are dropped.
        List<Integer> kept = new ArrayList<>();
        int at = consoleForwarded;
        for (int index = 0; index + 1 < ranges.length; index += 2) {
            if (ranges[index + 1] > limit) {
                kept.add(Math.max(ranges[index], limit));
                kept.add(ranges[index + 1]);
            }
            // Clips each range to the unforwarded window. The stdout gap before it is sent first,
            // which keeps the output in order.
            int start = Math.max(ranges[index], at);
            int end = Math.min(ranges[index + 1], limit);
            if (end > start) {
                sendConsole(console, at, start, "stdout");
                sendConsole(console, start, end, "stderr");
                at = end;
            }
        }
        sendConsole(console, at, limit, "stdout");
        consoleForwarded = limit;
        // The trimmed ranges are written back so libc's record only holds what is not yet
        // forwarded.
        if (ranges.length > 0) {
            vm.hostState("libc.stderr",
                    Stdio.encodeStderrRanges(kept.stream().mapToInt(Integer::intValue).toArray()));
        }
        return true;
    }

    /// Where a streamed chunk may end without splitting a UTF-8 character: the start of a
    /// character whose bytes reach past `to` stays for the next slice. At most three
    /// continuation bytes are scanned back from `to`.
    static int completeUtf8End(byte[] bytes, int from, int to) {
        int lead = to - 1;
        int back = 0;
        // Steps back over at most three continuation bytes (10xxxxxx), the most a valid UTF-8
        // character has.
        while (lead >= from && back < 3 && (bytes[lead] & 0xC0) == 0x80) {
            lead--;
            back++;
        }
        // If only continuation bytes lie in the window, their lead byte was already sent, so there
        // is nothing to hold back.
        if (lead < from) {
            return to;
        }
        int first = bytes[lead] & 0xFF;
        int expected = first >= 0xF0 ? 4 : first >= 0xE0 ? 3 : first >= 0xC0 ? 2 : 1;
        // For example, a lead of 0xE2 expects 3 bytes. If only 2 of them lie before `to`, the
        // chunk ends at the lead and the character waits.
        return to - lead < expected ? lead : to;
    }

    private void sendConsole(byte[] console, int from, int to, String stream) {
        if (to > from) {
            String text = new String(console, from, to - from, StandardCharsets.UTF_8);
            session.send(CONSOLE_KEY, Map.of("text", text, "stream", stream));
        }
    }

    private void forwardDiagnostics() {
        List<Diagnostic> diagnostics = vm.diagnostics();
        // The index persists across slices and snapshots, so each diagnostic is sent exactly once.
        while (diagnosticsForwarded < diagnostics.size()) {
            Diagnostic diagnostic = diagnostics.get(diagnosticsForwarded);
            session.send(DIAGNOSTIC_KEY, Map.of("code", diagnostic.code().id(),
                    "text", renderer.render(diagnostic)));
            diagnosticsForwarded++;
        }
    }

    /// True when the data region, heap, or the caller-side stack image changed. The top
    /// frame's own stack, below the callers' start, is ignored.
    private boolean memoryChangedOutsideFrame() {
        VmMemory memory = vm.memory();
        long hash = hashData();
        byte[] stack = copyStack();
        int now = callersStart();
        // Compares from the higher of the old and new callers' start, so a top frame that grew or
        // shrank between slices does not show up as a change. Writes into the current frame's
        // locals are not progress.
        int from = Math.max(now, callersStart) - memory.stackStart();
        // The data region and heap are compared by hash only, so a change with the same hash goes
        // unnoticed.
        boolean changed = hash != dataHash
                || !Arrays.equals(stack, from, stack.length, stackImage, from, stackImage.length);
        dataHash = hash;
        stackImage = stack;
        callersStart = now;
        return changed;
    }

    private long hashData() {
        VmMemory memory = vm.memory();
        return Arrays.hashCode(memory.copyOut(memory.dataStart(),
            memory.heapEnd() - memory.dataStart()));
    }

    private byte[] copyStack() {
        VmMemory memory = vm.memory();
        return memory.copyOut(memory.stackStart(), memory.size() - memory.stackStart());
    }

    private int callersStart() {
        VmMemory memory = vm.memory();
        List<FrameView> frames = vm.frames();
        if (frames.isEmpty()) {
            // With no frames, the callers' region starts at the memory end and so is empty.
            return memory.size();
        }
        FrameView top = frames.getLast();
        int frameBytes = vm.program().function(top.function()).frameBytes();
        // The end of the top frame is clamped into [stackStart, size], so a bad frame pointer
        // cannot index outside the stack copy.
        return Math.max(memory.stackStart(), Math.min(memory.size(), top.framePointer() + frameBytes));
    }
}
