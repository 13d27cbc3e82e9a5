package telretra.lang.sema;

import telretra.lang.types.CType;

/** The value of a constant expression: an integer, a floating value, an address or a null pointer. */
public sealed interface ConstantValue permits IntegerValue, FloatingValue, AddressValue, NullPointerValue {

    /** Whether the value compares equal to zero. */
    boolean isZero();

    /** The value as text, for dumps and hovers. */
    String spelling();

    /** The type the value has. */
    CType type();
}
