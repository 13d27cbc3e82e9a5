package telretra.lang.bytecode;

/** A rule a program must keep for the machine to load it. */
public enum VerificationRule {
    /** The entry function index names no function. */
    INVALID_ENTRY,
    /** A function's code lies outside the program, or it has more parameters than registers. */
    INVALID_FUNCTION,
    /** A word where an instruction starts encodes no opcode. */
    UNKNOWN_OPCODE,
    /** An instruction runs past the end of its function. */
    TRUNCATED_INSTRUCTION,
    /** Control can run past the last instruction of a function. */
    FALLS_OFF_END,
    /** A register operand is not a register of the frame. */
    REGISTER_OUT_OF_RANGE,
    /** A call's arguments do not fit in the frame's registers. */
    CALL_WINDOW_OUT_OF_RANGE,
    /** A jump target is not the start of an instruction of the same function. */
    INVALID_JUMP_TARGET,
    /** A function, global, constant or syscall index names nothing. */
    INDEX_OUT_OF_RANGE,
    /** A local address lies outside the frame. */
    FRAME_OFFSET_OUT_OF_RANGE,
    /** A byte count is negative. */
    NEGATIVE_SIZE,
    /** The program imports a host function the host lacks, or with another argument count. */
    UNRESOLVED_SYSCALL
}
