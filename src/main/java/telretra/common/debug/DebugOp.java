package telretra.common.debug;

/** One debugger request from the editor's Debug panel; the ordinal is its wire id. */
public enum DebugOp {
    /**
     * The ordinal is the wire id: only append new requests, since inserting or reordering shifts
     * every later id.
     */
    STEP_OVER,
    STEP_OUT,
    STEP_INTO,
    BREAKPOINT_TOGGLE,
    SLOW_TOGGLE,
    CONTINUE,
    REWIND,
    FORWARD,
    SNAPSHOT
}
