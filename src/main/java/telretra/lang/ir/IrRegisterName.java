package telretra.lang.ir;

import telretra.lang.source.Span;

/**
 * The source name of a parameter or register-homed local, for printing and debugging.
 *
 * @param register        the named register, below the function's temporary base
 * @param name            the source name
 * @param typeSpelling    the C type as written
 * @param type            the register type
 * @param declaration     the declaration span
 * @param scope           the source range in which the name is visible, or {@link Span#NONE}
 * @param initialisedOnly whether the register is written only by its declaration's initialiser
 */
public record IrRegisterName(int register, String name, String typeSpelling, IrType type, Span declaration,
        Span scope, boolean initialisedOnly) {
}
