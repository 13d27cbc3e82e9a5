package telretra.lang.ir;

import java.util.List;

import telretra.lang.source.Span;

/**
 * A lowered function. Instructions name values by small non-negative integer registers.
 *
 * @param index           the dense module-wide zero-based function index
 * @param name            the mangled symbol name
 * @param signature       the canonical parameter and return type spelling
 * @param parameterTypes  the types of the leading parameter registers
 * @param temporaryBase   the first register beyond parameters and named locals
 * @param registerCount   the total virtual register count
 * @param locals          the conservatively assigned source locals
 * @param frameBytes      the aligned local-frame size in bytes
 * @param registerNames   the source names for print-only register rows
 * @param blocks          the ordered basic blocks
 * @param span            the function declaration span
 * @param linkage         the executable image linkage role
 */
 public record IrFunction( int index, java.lang.String name, java.lang.String signature,
        List<IrType> parameterTypes, int temporaryBase, int registerCount, List<IrLocal> locals,
        long frameBytes, List<IrRegisterName> registerNames, List<IrBlock> blocks, Span span,
        IrLinkage linkage) {
    /**
     * Creates a function without a linkage role.
     *
     * @param index      the dense function index
     * @param name       the mangled symbol name
     * @param signature  the canonical signature
     * @param parameterTypes the parameter types
     * @param temporaryBase   the first non-parameter register
     * @param registerCount  the total register count
     * @param locals     the local descriptors
     * @param frameBytes the aligned frame size
     * @param registerNames the print-only names
     * @param blocks     the basic blocks
     * @param span       the function span
     */
    public IrFunction(int index, java.lang.String name, java.lang.String signature,
            List<IrType> parameterTypes, int temporaryBase, int registerCount, List<IrLocal> locals,
            long frameBytes, List<IrRegisterName> registerNames, List<IrBlock> blocks, Span span) {
        this(index, name, signature, parameterTypes, temporaryBase, registerCount, locals, frameBytes,
                registerNames, blocks, span, IrLinkage.NONE);
    }

    /**
     * Validates and protects the function.
     */
    public IrFunction {
        // The lists are copied before the checks so the record holds immutable lists that later
        // changes by the caller cannot reach.
        parameterTypes = List.copyOf(parameterTypes);
        locals = List.copyOf(locals);
        registerNames = List.copyOf(registerNames);
        blocks = List.copyOf(blocks);
        // Registers are laid out as parameters, then named locals, then temporaries, so the
        // parameter count cannot exceed the temporary base and the base cannot exceed the total
        // count; equal values mean an empty range.
        if (!(parameterTypes.size() <= temporaryBase && temporaryBase <= registerCount)) {
            throw new java.lang.IllegalArgumentException(
                    "Function " + name + ": " + parameterTypes.size()
                            + " parameters, temporaries from " + temporaryBase + ", "
                            + registerCount + " registers");
        }
        // Zero is allowed for a function with no frame locals; only a negative size is rejected.
        if (frameBytes < 0) {
            throw new java.lang.IllegalArgumentException("Function " + name + ": negative frame " + frameBytes);
        }
    }

    /**
     * Returns a copy with a different linkage policy, preserving every executable instruction.
     *
     * @param linkage the requested image role
     * @return a functionally identical function with the requested role
     */
    public IrFunction withLinkage(IrLinkage linkage) {
        // Passing through the canonical constructor repeats the copies and range checks, so the
        // copy holds the same invariants as this one.
        return new IrFunction(index, name, signature, parameterTypes, temporaryBase, registerCount,
                locals, frameBytes, registerNames, blocks, span, linkage);
    }

    /**
     * Returns the parameter count.
     *
     * @return the parameter count
     */
    public int parameterCount() {
        return parameterTypes.size();
    }

    /**
     * Returns the largest argument count of any direct, indirect, or syscall call site in this
     * function. Each call site counts at least one argument; a function without calls yields zero.
     *
     * @return the maximum call argument count
     */
    public int callWindow() {
        int words = 0;
        for (IrBlock block : blocks) {
            for (IrInstruction instruction : block.instructions()) {
                // Minus one marks instructions that are not call sites, so a call with zero
                // arguments stays distinct from a non-call.
                int arguments = switch (instruction) {
                    case IrInstruction.Call call -> call.arguments().size();
                    case IrInstruction.IndirectCall call -> call.arguments().size();
                    case IrInstruction.Syscall syscall -> syscall.arguments().size();
                    default -> -1;
                };
                if (arguments >= 0) {
                    // A call with no arguments still counts as one word, so a function whose only
                    // call takes nothing yields one rather than zero.
                    words = Math.max(words, Math.max(1, arguments));
                }
            }
        }
        return words;
    }
}
