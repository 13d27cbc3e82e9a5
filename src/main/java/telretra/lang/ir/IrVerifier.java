/*
 * Checks an IR module function by function and collects every defect it finds instead of stopping
 * at the first. verify runs one FunctionCheck per function, and all of them append to one shared
 * problem list that is copied on return. Each check first validates function-wide tables
 * (parameter and register names, frame locals). It then computes which temporaries are definitely
 * written on entry to each block, and walks each block's instructions and terminator in order
 * while tracking register types and written temporaries. Each problem is tagged with the function,
 * block and position current when it was reported.
 */
package telretra.lang.ir;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// Checks the structural contract of an [IrModule].
///
/// It checks shape and types, not meaning: it will not notice that an operation
/// computes the wrong value.
public final class IrVerifier {

    /**
     * Only the static entry points are used; no instance is ever made.
     */
    private IrVerifier() {}

    /// Returns every problem found in the module: one per reported defect, not
    /// one per function.
    public static List<IrProblem> verify(IrModule module) {
        // Shared by every FunctionCheck in turn, so problems appear grouped by function in module
        // order.
        List<IrProblem> problems = new ArrayList<>();
        for (IrFunction function : module.functions()) {
            new FunctionCheck(module, function, problems).run();
        }
        // The copy is unmodifiable, so callers cannot alter the collected problems.
        return List.copyOf(problems);
    }

    /// Whether the module is well formed.
    public static boolean isValid(IrModule module) {
        // Runs the full verification with no early exit, so a module with many defects costs as
        // much as one with none.
        return verify(module).isEmpty();
    }

    /// The verification state of one function: which temporaries have been
    /// written and what type each register currently holds.
    private static final class FunctionCheck {

        /**
         * The module is needed to resolve cross-references: globals, strings, syscalls and callees
         * with their parameter types.
         */
        private final IrModule module;
        private final IrFunction function;
        private final List<IrProblem> problems;

        /// Temporaries written on every path into the current block, plus those
        /// written so far within it.
        private BitSet definedTemporaries = new BitSet();

        /// The declared types of parameters and named registers.
        private final @Nullable IrType[] namedTypes;
        /// The type of every register's current value within the block being
        /// checked.
        private @Nullable IrType[] blockTypes;

        /**
         * Where the current problem is reported: block stays -1 for function-wide checks made
         * before the block loop, and position is -1 for those and for terminators.
         */
        private int block = -1;
        private int position = -1;

        /**
         * One instance checks exactly one function; run must be called once, because it fills the
         * type table and the moving state as it goes.
         */
        FunctionCheck(IrModule module, IrFunction function, List<IrProblem> problems) {
            this.module = module;
            this.function = function;
            this.problems = problems;
            // Clamped so a negative register count yields an empty table instead of throwing;
            // checkUse then reports every register as out of range.
            this.namedTypes = new IrType[Math.max(function.registerCount(), 0)];
            // Empty until the block loop replaces it with a per-block copy of the declared types.
            this.blockTypes = new IrType[0];
        }

        void run() {
            // With no blocks there is no entry block for the dataflow pass, so nothing else is
            // checked.
            if (function.blocks().isEmpty()) {
                report("no blocks");
                return;
            }
            // Parameter registers hold their declared types from entry.
            for (int parameter = 0; parameter < function.parameterCount(); parameter++) {
                // Parameters occupy the lowest registers, 0 up to parameterCount, and get types
                // without needing a register name.
                namedTypes[parameter] = function.parameterTypes().get(parameter);
            }
            for (IrRegisterName name : function.registerNames()) {
                // A name out of range or on a temporary is only reported; its type is not
                // recorded, so uses of that register are never type-checked.
                if (name.register() >= function.registerCount()) {
                    report("register name " + name.name() + " on r" + name.register() + " out of range");
                } else if (name.register() >= function.temporaryBase()) {
                    report("register name " + name.name() + " on temporary r" + name.register());
                } else {
                    namedTypes[name.register()] = name.type();
                }
            }
            for (IrLocal local : function.locals()) {
                // Locals span half-open byte ranges [offset, end), so a local ending exactly at
                // frameBytes still fits.
                if (local.end() > function.frameBytes()) {
                    report("local " + local.name() + " ends beyond the frame");
                }
                for (IrLocal other : function.locals()) {
                    // The index test orders each pair, so every overlap is reported once. For
                    // example, offsets 0..8 and 4..12 overlap because 0 < 12 and 4 < 8, while 0..8
                    // and 8..16 do not.
                    if (other.index() < local.index()
                        && local.offset() < other.end() && other.offset() < local.end()) {
                        // Each overlapping pair is reported once.
                        report("locals " + other.name() + " and " + local.name() + " overlap");
                    }
                }
            }

            // Computed once before the walk, because the per-block checks below only read these
            // entry sets.
            List<BitSet> definedAtEntry = definitelyAssigned();
            for (int index = 0; index < function.blocks().size(); index++) {
                IrBlock current = function.blocks().get(index);
                block = index;
                // A mismatch is reported, but the walk continues by position; the dataflow sets
                // are indexed by position too.
                if (current.index() != index) {
                    report("block numbered " + current.index() + " at position " + index);
                }
                // Temporary types start unknown in every block, so a temporary written in an
                // earlier block is checked only for being written, not for its type.
                blockTypes = namedTypes.clone();
                // Each block is checked against the temporaries that every path
                // into it has written, not the union of all of them.
                definedTemporaries = (BitSet) definedAtEntry.get(index).clone();
                // Position is set before each check so that report tags the right instruction.
                for (position = 0; position < current.instructions().size(); position++) {
                    check(current.instructions().get(position));
                }
                // Reset so that problems in the terminator carry position -1.
                position = -1;
                check(current.terminator());
            }
        }

        /// The temporaries definitely written before each block runs: the
        /// intersection over every path from the entry. Solved with a monotone
        /// dataflow pass, which converges because the sets only shrink.
        private List<BitSet> definitelyAssigned() {
            int blockCount = function.blocks().size();
            List<BitSet> atEntry = new ArrayList<>(blockCount);
            List<BitSet> written = new ArrayList<>(blockCount);
            List<List<Integer>> predecessors = new ArrayList<>(blockCount);
            for (int index = 0; index < blockCount; index++) {
                BitSet everything = new BitSet();
                // The full set covers every temporary, from temporaryBase to registerCount; the
                // max keeps the range empty when the count is below the base.
                everything.set(function.temporaryBase(),
                    Math.max(function.temporaryBase(), function.registerCount()));
                // The entry block starts with nothing written. Every other block starts full so
                // that intersections can only shrink it toward the answer.
                atEntry.add(index == 0 ? new BitSet() : everything);
                BitSet blockWrites = new BitSet();
                for (IrInstruction instruction : function.blocks().get(index).instructions()) {
                    // Only temporaries are tracked; named registers and parameters hold values
                    // from entry.
                    if (instruction.destination() >= function.temporaryBase()) {
                        blockWrites.set(instruction.destination());
                    }
                }
                written.add(blockWrites);
                predecessors.add(new ArrayList<>());
            }
            for (int index = 0; index < blockCount; index++) {
                IrBlock current = function.blocks().get(index);
                for (int successor : current.terminator().successors()) {
                    // Out-of-range successors are skipped here and reported later by the
                    // terminator check.
                    if (successor >= 0 && successor < blockCount) {
                        predecessors.get(successor).add(index);
                    }
                }
            }
            boolean changed = true;
            while (changed) {
                changed = false;
                // The loop starts at 1 because the entry block is entered from the caller with
                // nothing written, even when a loop jumps back to it.
                for (int index = 1; index < blockCount; index++) {
                    List<Integer> sources = predecessors.get(index);
                    if (sources.isEmpty()) {
                        // Unreachable; its entry set stays full and cannot cause
                        // a report.
                        continue;
                    }
                    BitSet intersection = null;
                    for (int source : sources) {
                        // A predecessor's exit set is its entry set plus its own writes. For
                        // example, if block 1 has predecessors 0 (entry empty, writes t5) and 2
                        // (entry still full), the first pass gives {t5} ∩ full = {t5}.
                        BitSet onExit = (BitSet) atEntry.get(source).clone();
                        onExit.or(written.get(source));
                        if (intersection == null) {
                            intersection = onExit;
                        } else {
                            intersection.and(onExit);
                        }
                    }
                    // Sets only shrink and are finite, so the loop stops once a full pass changes
                    // nothing.
                    if (intersection != null && !intersection.equals(atEntry.get(index))) {
                        atEntry.set(index, intersection);
                        changed = true;
                    }
                }
            }
            return atEntry;
        }

        private void check(IrInstruction instruction) {
            // Uses are checked before the destination is recorded, so an instruction that reads
            // the temporary it writes is reported unless that temporary was written earlier.
            for (int use : instruction.uses()) {
                checkUse(use);
            }
            switch (instruction) {
                case IrInstruction.Const constant -> {
                    // The 64-bit bits must survive truncation to int. For example, 4294967295
                    // truncates to -1 and is reported, while -1 passes.
                    if (constant.type() == IrType.I32 && constant.bits() != (int) constant.bits()) {
                        report("i32 constant " + constant.bits() + " is not sign-extended");
                    }
                    if (constant.type() == IrType.F32 && constant.bits() != (int) constant.bits()) {
                        report("f32 constant bits " + constant.bits() + " exceed 32 bits");
                    }
                }
                // Only the source is compared with the move's type; the destination takes
                // destinationType at the end of check.
                case IrInstruction.Move move -> expect(move.source(), move.type());
                case IrInstruction.Binary binary -> {
                    if (!binary.op().supports(binary.type())) {
                        report(binary.op() + " does not support " + binary.type());
                    }
                    expect(binary.left(), binary.type());
                    expect(binary.right(), binary.type());
                }
                case IrInstruction.Unary unary -> {
                    if (!unary.op().supports(unary.type())) {
                        report(unary.op() + " does not support " + unary.type());
                    }
                    expect(unary.operand(), unary.type());
                }
                case IrInstruction.Convert convert -> {
                    // The operand's type is unknown (null) for unnamed registers and for
                    // temporaries written in other blocks, and then the check is skipped.
                    IrType from = typeOf(convert.operand());
                    if (from != null && !convert.conversion().accepts(from)) {
                        report(convert.conversion() + " applied to " + from);
                    }
                }
                case IrInstruction.Load load -> expect(load.address(), IrType.I64);
                case IrInstruction.Store store -> {
                    expect(store.address(), IrType.I64);
                    // The stored value is compared with the register type that corresponds to the
                    // store's type, not with the store type itself.
                    expect(store.value(), store.type().registerType());
                }
                case IrInstruction.LocalAddress local -> {
                    if (local.local() < 0 || local.local() >= function.locals().size()) {
                        report("no local " + local.local());
                    }
                }
                case IrInstruction.GlobalAddress global -> {
                    if (global.global() < 0 || global.global() >= module.globals().size()) {
                        report("no global " + global.global());
                    }
                }
                case IrInstruction.StringAddress string -> {
                    if (string.string() < 0 || string.string() >= module.strings().size()) {
                        report("no string " + string.string());
                    }
                }
                case IrInstruction.FunctionAddress address -> {
                    if (address.function() < 0 || address.function() >= module.functions().size()) {
                        report("no function " + address.function());
                    }
                }
                case IrInstruction.MemoryCopy copy -> {
                    expect(copy.target(), IrType.I64);
                    expect(copy.source(), IrType.I64);
                    if (copy.bytes() < 0) {
                        report("negative copy size " + copy.bytes());
                    }
                }
                case IrInstruction.MemoryFill fill -> {
                    expect(fill.target(), IrType.I64);
                    expect(fill.value(), IrType.I32);
                    if (fill.bytes() < 0) {
                        report("negative fill size " + fill.bytes());
                    }
                }
                case IrInstruction.Call call -> {
                    if (call.function() < 0 || call.function() >= module.functions().size()) {
                        report("no function " + call.function());
                    } else {
                        IrFunction callee = module.function(call.function());
                        // When the count mismatches, argument types are not checked, because the
                        // pairing by index would be meaningless.
                        if (callee.parameterCount() != call.arguments().size()) {
                            report("call of " + callee.name() + " passes "
                                + call.arguments().size() + " arguments for "
                                + callee.parameterCount() + " parameters");
                        } else {
                            for (int index = 0; index < call.arguments().size(); index++) {
                                expect(call.arguments().get(index), callee.parameterTypes().get(index));
                            }
                        }
                    }
                    // The result is checked even when the callee index is invalid.
                    checkResult(call.destination(), call.resultType());
                }
                case IrInstruction.IndirectCall call -> {
                    expect(call.callee(), IrType.I64);
                    checkResult(call.destination(), call.resultType());
                }
                case IrInstruction.Syscall syscall -> {
                    // Only the index and argument count are checked; syscall argument types are
                    // not.
                    if (syscall.syscall() < 0 || syscall.syscall() >= module.syscalls().size()) {
                        report("no syscall " + syscall.syscall());
                    } else if (module.syscalls().get(syscall.syscall()).argumentCount()
                        != syscall.arguments().size()) {
                        report("syscall " + module.syscalls().get(syscall.syscall()).name()
                            + " called with " + syscall.arguments().size() + " arguments");
                    }
                    checkResult(syscall.destination(), syscall.resultType());
                }
            }

            int destination = instruction.destination();
            // -1 means the instruction has no destination; any other negative value is out of
            // range.
            if (destination != -1) {
                if (destination < 0 || destination >= function.registerCount()) {
                    report("destination r" + destination + " out of range");
                } else {
                    IrType type = instruction.destinationType();
                    if (type == null) {
                        report("destination without a type");
                    } else {
                        // Recording the type makes later reads of this register in the same block
                        // type-checked against it.
                        blockTypes[destination] = type;
                        if (destination >= function.temporaryBase()) {
                            definedTemporaries.set(destination);
                        }
                    }
                }
            }
        }

        private void checkResult(int destination, @Nullable IrType resultType) {
            // A destination with no result type is reported here.
            if (destination != -1 && resultType == null) {
                report("call result without a type");
            }
        }

        private void check(IrTerminator terminator) {
            for (int use : terminator.uses()) {
                checkUse(use);
            }
            for (int successor : terminator.successors()) {
                // Reported in addition to being ignored by the dataflow pass.
                if (successor < 0 || successor >= function.blocks().size()) {
                    report("jump to missing block " + successor);
                }
            }
            switch (terminator) {
                case IrTerminator.Branch branch -> {
                    IrType condition = typeOf(branch.condition());
                    // Only integer-ness is required, so a branch on any integer type passes.
                    if (condition != null && !condition.isInteger()) {
                        report("branch on " + condition + " condition");
                    }
                }
                case IrTerminator.Switch table -> {
                    expect(table.value(), IrType.I32);
                    Set<Integer> seen = new HashSet<>();
                    for (int value : table.caseValues()) {
                        // Each repeat is reported separately: a value listed three times gives two
                        // reports.
                        if (!seen.add(value)) {
                            report("duplicate case value " + value);
                        }
                    }
                }
                case IrTerminator.Trap trap -> {
                    if (trap.reason() < 0) {
                        report("negative trap reason " + trap.reason());
                    }
                }
                // These terminators need no checks beyond their uses and successors.
                case IrTerminator.Jump jump -> {
                }
                case IrTerminator.Return ret -> {
                }
                case IrTerminator.Unreachable unreachable -> {
                }
            }
        }

        private void checkUse(int register) {
            if (register < 0 || register >= function.registerCount()) {
                report("use of r" + register + " out of range");
            } else if (register >= function.temporaryBase() && !definedTemporaries.get(register)) {
                // A temporary must be written on every path before it is read.
                report("temporary r" + register + " read before it is written on every path");
            }
        }

        private @Nullable IrType typeOf(int register) {
            // Out-of-range registers give null rather than throwing; checkUse has already reported
            // them, so expect does not report them twice.
            return register >= 0 && register < blockTypes.length ? blockTypes[register] : null;
        }

        private void expect(int register, IrType expected) {
            IrType actual = typeOf(register);
            // Unknown types are skipped, so only a known, different type is reported.
            if (actual != null && actual != expected) {
                report("r" + register + " holds " + actual + " where " + expected + " is expected");
            }
        }

        private void report(String message) {
            // Reads the current block and position, so callers must set them before checking.
            problems.add(new IrProblem(function.index(), block, position, message));
        }
    }
}
