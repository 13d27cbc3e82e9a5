package telretra.lang.lower;

import telretra.lang.types.CType;

/** An lvalue as lowered: memory at a register's address plus an offset, or a register local. */
sealed interface Place {

    CType type();

    /**
     * The byte offset is added to the address held in register `address`.
     */
    record InMemory(int address, int offset, CType type) implements Place {}

    record InRegister(int register, CType type) implements Place {}
}
