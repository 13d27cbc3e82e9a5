package telretra.lang.bytecode;

import java.util.List;

import telretra.lang.source.Span;

/**
 * A function of a program and its debug information.
 *
 * @param name           the symbol name
 * @param parameterCount the parameter registers, hidden ones (aggregate result, variadic count
 *                       and base) included
 * @param registerCount  the registers of a frame, call window included
 * @param entryPc        the absolute pc of the first instruction
 * @param codeLength     the words of code from {@code entryPc}
 * @param frameBytes     the frame size in bytes
 * @param span           the declaration span
 * @param regions        the named frame slots
 * @param registerNames  the named registers
 */
public record FunctionInfo(String name, int parameterCount, int registerCount, int entryPc, int codeLength,
        int frameBytes, Span span, List<Region> regions, List<RegisterName> registerNames) {
    /**
     * The verifier requires parameterCount to be at most registerCount and sizes CALL windows by
     * it, so hidden parameters count toward both.
     */
    public FunctionInfo {
        // Copied so the record does not follow later changes to the assembler's lists.
        regions = List.copyOf(regions);
        registerNames = List.copyOf(registerNames);
    }

    /** A named slot of the frame, {@code [offset, offset + size)}. */
    public record Region(int offset, int size, String name, String typeSpelling, Span declaration, Span scope) {
    }

    /**
     * A register holding a parameter or local, visible within {@code scope}; an
     * {@code initialisedOnly} register is written only by its declaration.
     */
    public record RegisterName(int register, String name, String typeSpelling, Span declaration, Span scope,
            boolean initialisedOnly) {
    }
}
