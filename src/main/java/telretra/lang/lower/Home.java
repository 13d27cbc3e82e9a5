package telretra.lang.lower;

import telretra.lang.types.CType;

/** Where a variable lives for the length of its lowering. */
sealed interface Home {

    /**
     * The variable's C type, whichever of the three homes holds it.
     */
    CType type();

    /** A scalar in a virtual register of its own. */
    record InRegister(int register, CType type) implements Home {}

    /** A slot of the function's frame. */
    record InFrame(int local, CType type) implements Home {}

    /** An object of static storage. */
    record InGlobal(int global, CType type) implements Home {}
}
