package telretra.lang.sema;

import telretra.lang.types.CType;

/**
 * One store of an initialization: {@code size} bytes of {@code type} at byte {@code offset} of the
 * object, or for a bit-field {@code bitWidth} bits from bit {@code bitOffset} of the unit there.
 */
public record InitialWrite(long offset, CType type, long size, int bitOffset, int bitWidth, InitialValue value) {

    /** A bit-field write; a width of 0 means an ordinary object. */
    public boolean isBitField() {
        // Width 0 doubles as the ordinary-object marker, so bitOffset and bitWidth mean something
        // only when positive.
        return bitWidth > 0;
    }
}
