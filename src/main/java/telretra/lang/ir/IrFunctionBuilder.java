package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * Builds one {@link IrFunction} block by block. Block 0 is current from the start; instructions
 * and terminators go to the current block, and a terminated block takes no more code.
 */
public final class IrFunctionBuilder {
    /** Frames are sized in multiples of this, so frames stacked from an aligned top stay aligned. */
    private static final int FRAME_ALIGNMENT = 16;

    private final int index;
    private final String name;
    private final String signature;
    private final List<IrType> parameterTypes;
    private final Span span;
    private final List<List<IrInstruction>> code = new ArrayList<>();
    /**
     * null marks a block that is not yet terminated. This list is kept index for index with code.
     */
    private final List<@Nullable IrTerminator> terminators = new ArrayList<>();
    private final List<IrLocal> locals = new ArrayList<>();
    private final List<IrRegisterName> registerNames = new ArrayList<>();
    /**
     * frameEnd is the byte just past the last local. build rounds it up to FRAME_ALIGNMENT.
     */
    private long frameEnd;
    /** The current block, or -1 once it has been dropped. */
    private int current;

    public IrFunctionBuilder(int index, String name, String signature, List<IrType> parameterTypes, Span span) {
        this.index = index;
        this.name = name;
        this.signature = signature;
        this.parameterTypes = List.copyOf(parameterTypes);
        this.span = span;
        // Block 0 exists and is current before any code is emitted.
        current = newBlock();
    }

    /** Appends an instruction to the current block. */
    public void emit(IrInstruction instruction) {
        code.get(open()).add(instruction);
    }

    /** Adds an empty block and returns its index; the current block does not change. */
    public int newBlock() {
        code.add(new ArrayList<>());
        // A null entry keeps terminators the same length as code.
        terminators.add(null);
        return code.size() - 1;
    }

    /** Makes {@code block} the current block. */
    public void switchTo(int block) {
        if (block < 0 || block >= code.size()) {
            throw new IllegalArgumentException("No block " + block + " in " + name);
        }
        // A terminated block may be made current, but emit and terminate then throw.
        current = block;
    }

    /** Ends the current block. */
    public void terminate(IrTerminator terminator) {
        terminators.set(open(), terminator);
    }

    /** Whether the current block is terminated (or was dropped), so it takes no more code. */
    public boolean isTerminated() {
        return current < 0 || terminators.get(current) != null;
    }

    /**
     * Removes the current block if it is unterminated, empty, not block 0 and no terminator
     * targets it, and says whether it did. Later blocks move down one index, so this is for the end of
     * lowering only: indices the caller still holds past the dropped block go stale.
     */
    public boolean dropCurrentBlockIfDead() {
        // Block 0 is never dropped, and neither is a block that has code or a terminator.
        if (isTerminated() || !code.get(current).isEmpty() || current == 0) {
            return false;
        }
        for (IrTerminator terminator : terminators) {
            // A block that any terminator targets is kept, even when it is empty.
            if (terminator != null && terminator.successors().contains(current)) {
                return false;
            }
        }
        int dropped = current;
        code.remove(dropped);
        terminators.remove(dropped);
        // Targets past the dropped index move down by one. When 2 is dropped, a jump to 3 becomes
        // 2 and a jump to 1 stays 1.
        terminators.replaceAll(terminator -> terminator == null ? null : renumber(terminator, dropped));
        // -1 makes isTerminated true, so emit and terminate throw until switchTo picks a block.
        current = -1;
        return true;
    }

    /** Adds a frame local without a debug scope and returns its index. */
    public int addLocal(String name, String typeSpelling, long size, int alignment, Span declaration) {
        return addLocal(name, typeSpelling, size, alignment, declaration, Span.NONE);
    }

    /** Adds a frame local at the next suitably aligned offset and returns its index. */
    public int addLocal(String name, String typeSpelling, long size, int alignment, Span declaration, Span scope) {
        // With frameEnd at 5 and an alignment of 4, the local goes at offset 8 and frameEnd
        // becomes 8 + size.
        long offset = align(frameEnd, alignment);
        frameEnd = offset + size;
        locals.add(new IrLocal(locals.size(), name, typeSpelling, offset, size, alignment, declaration, scope));
        return locals.size() - 1;
    }

    /** Names a parameter or register local. */
    public void nameRegister(int register, String name, String typeSpelling, IrType type, Span declaration,
            Span scope) {
        // The initialised flag starts false, and only initialisedByDeclaration sets it.
        registerNames.add(new IrRegisterName(register, name, typeSpelling, type, declaration, scope, false));
    }

    /**
     * Names a register local; {@code declarationSpelling} is not kept, as nothing past the IR
     * reads it.
     */
    public void nameRegister(int register, String name, String typeSpelling, IrType type, Span declaration,
            Span scope, String declarationSpelling) {
        nameRegister(register, name, typeSpelling, type, declaration, scope);
    }

    /** Marks a named register as written only by its declaration's initialiser, a debugger hint. */
    public void initialisedByDeclaration(int register) {
        // Every entry for the register is replaced. A register named twice gets the flag on each
        // entry.
        registerNames.replaceAll(named -> named.register() != register ? named
                : new IrRegisterName(register, named.name(), named.typeSpelling(), named.type(),
                        named.declaration(), named.scope(), true));
    }

    /**
     * Returns the function; every block must be terminated.
     *
     * @param temporaryBase the first register past parameters and register locals
     * @param registerCount the total register count
     */
    public IrFunction build(int temporaryBase, int registerCount) {
        List<IrBlock> blocks = new ArrayList<>(code.size());
        for (int block = 0; block < code.size(); block++) {
            IrTerminator terminator = terminators.get(block);
            // An unterminated block fails the whole build rather than reaching the function.
            if (terminator == null) {
                throw new IllegalStateException("Block " + block + " of " + name + " is not terminated");
            }
            blocks.add(new IrBlock(block, code.get(block), terminator));
        }
        return new IrFunction(index, name, signature, parameterTypes, temporaryBase, registerCount, locals,
                align(frameEnd, FRAME_ALIGNMENT), registerNames, blocks, span);
    }

    private int open() {
        if (isTerminated()) {
            throw new IllegalStateException("No open block in " + name);
        }
        return current;
    }

    private static IrTerminator renumber(IrTerminator terminator, int dropped) {
        return switch (terminator) {
            case IrTerminator.Jump jump -> new IrTerminator.Jump(shift(jump.target(), dropped), jump.span());
            case IrTerminator.Branch branch -> new IrTerminator.Branch(branch.condition(),
                    shift(branch.ifTrue(), dropped), shift(branch.ifFalse(), dropped), branch.span());
            case IrTerminator.Switch table -> new IrTerminator.Switch(table.value(), table.caseValues(),
                    table.targets().stream().map(target -> shift(target, dropped)).toList(),
                    shift(table.defaultTarget(), dropped), table.span());
            // Returns, traps and unreachable carry no block targets to shift.
            case IrTerminator.Return ret -> ret;
            case IrTerminator.Trap trap -> trap;
            case IrTerminator.Unreachable unreachable -> unreachable;
        };
    }

    private static int shift(int target, int dropped) {
        // The dropped index itself never occurs here, because dropCurrentBlockIfDead refuses a
        // block that is targeted.
        return target > dropped ? target - 1 : target;
    }

    private static long align(long value, long alignment) {
        // The alignment must be positive, since 0 throws ArithmeticException. For example,
        // align(13, 8) is 16.
        return (value + alignment - 1) / alignment * alignment;
    }
}
