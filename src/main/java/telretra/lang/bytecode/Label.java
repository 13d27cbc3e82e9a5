package telretra.lang.bytecode;

/** A jump target in one {@link FunctionAssembler}'s code, bound once. */
public final class Label {
    /**
     * Checked by bind and by jump targets, so a label never crosses functions.
     */
    final FunctionAssembler owner;
    /** The function-relative position, or -1 while unbound. */
    int position = -1;

    Label(FunctionAssembler owner) {
        this.owner = owner;
    }
}
