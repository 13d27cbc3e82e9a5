package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.source.Span;

/**
 * The control transfer that ends a block. Targets are block indices of the same function.
 */
public sealed interface IrTerminator {
    /**
     * Returns the source span the terminator was lowered from.
     *
     * @return the span, or {@link Span#NONE}
     */
    Span span();

    /**
     * Returns the registers read.
     *
     * @return the used registers
     */
    default List<Integer> uses() {
        // The default reads no register. Jump, Trap and Unreachable keep it.
        return List.of();
    }

    /**
     * Returns the blocks control may pass to.
     *
     * @return the successor block indices
     */
    default List<Integer> successors() {
        // The default has no successors. Return, Trap and Unreachable keep it, since control
        // leaves the function or faults.
        return List.of();
    }

    /** Continues at {@code target}. */
    record Jump(int target, Span span) implements IrTerminator {
        @Override
        public List<Integer> successors() {
            return List.of(target);
        }
    }

    /** Continues at {@code ifTrue} when the integer {@code condition} is non-zero, else at {@code ifFalse}. */
    record Branch(int condition, int ifTrue, int ifFalse, Span span) implements IrTerminator {
        @Override
        public List<Integer> uses() {
            return List.of(condition);
        }

        @Override
        public List<Integer> successors() {
            // Both targets are listed even when they are equal, so a block may appear twice.
            return List.of(ifTrue, ifFalse);
        }
    }

    /** Continues at the target paired with the {@code I32} value's case, else at {@code defaultTarget}. */
    record Switch(int value, List<Integer> caseValues, List<Integer> targets, int defaultTarget, Span span)
            implements IrTerminator {
        public Switch {
            caseValues = List.copyOf(caseValues);
            targets = List.copyOf(targets);
            // Each case value pairs with the target at the same position.
            if (caseValues.size() != targets.size()) {
                throw new IllegalArgumentException(caseValues.size() + " case values for " + targets.size() + " targets");
            }
        }

        @Override
        public List<Integer> uses() {
            return List.of(value);
        }

        @Override
        public List<Integer> successors() {
            // The case targets come in order, then the default. Duplicates are kept.
            List<Integer> successors = new ArrayList<>(targets);
            successors.add(defaultTarget);
            return successors;
        }
    }

    /** Returns {@code value}, or nothing when it is -1. */
    record Return(int value, Span span) implements IrTerminator {
        @Override
        public List<Integer> uses() {
            // -1 marks a void return, which reads no register.
            return value == -1 ? List.of() : List.of(value);
        }
    }

    /** Faults with a non-negative reason code. */
    record Trap(int reason, Span span) implements IrTerminator {
    }

    /** Marks code control never reaches; the machine faults if it does. */
    record Unreachable(Span span) implements IrTerminator {
    }
}
