package telretra.lang.lex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/// The value of a string literal after adjacent literals are joined and escapes decoded: code
/// units of its prefix's width, the terminating zero included. Two literals with the same prefix
/// and units are equal.
public final class StringLiteral {

    private final EncodingPrefix prefix;
    private final long[] units;

    private StringLiteral(EncodingPrefix prefix, long[] units) {
        this.prefix = prefix;
        this.units = units;
    }

    /// Joins adjacent string-literal tokens. Unprefixed pieces take the prefix of the others;
    /// two different prefixes are reported, and the first one is kept.
    public static StringLiteral concatenate(List<Token> tokens, DiagnosticSink sink) {
        EncodingPrefix prefix = EncodingPrefix.NONE;
        for (Token token : tokens) {
            EncodingPrefix own = EncodingPrefix.ofLiteral(token.text());
            // The first prefixed piece fixes the prefix. Unprefixed pieces before it leave it at
            // NONE.
            if (prefix == EncodingPrefix.NONE) {
                prefix = own;
            } else if (own != EncodingPrefix.NONE && own != prefix) {
                sink.report(DiagnosticCode.INCOMPATIBLE_STRING_PREFIXES, token.span(),
                        "first", prefix.spelling(), "second", own.spelling());
            }
        }
        // Decoding waits until every piece's prefix is known, because each piece is encoded at the
        // joined prefix's width, not its own.
        List<Long> units = new ArrayList<>();
        for (Token token : tokens) {
            for (EscapeSequences.DecodedCharacter character : EscapeSequences.decode(token, sink)) {
                CodeUnits.encode(token, character, prefix, units, sink);
            }
        }
        // One terminating zero for the whole joined literal, not one per piece.
        units.add(0L);
        return new StringLiteral(prefix, units.stream().mapToLong(Long::longValue).toArray());
    }

    public EncodingPrefix prefix() {
        return prefix;
    }

    /// The code units, the terminating zero last.
    public long[] codeUnits() {
        // A copy, so callers cannot change the units that equals and hashCode depend on.
        return units.clone();
    }

    /// The number of code units, the terminating zero included: `"ab"` has 3.
    public long length() {
        return units.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringLiteral literal && prefix == literal.prefix && Arrays.equals(units, literal.units);
    }

    @Override
    public int hashCode() {
        return 31 * prefix.hashCode() + Arrays.hashCode(units);
    }

    @Override
    public String toString() {
        return prefix.spelling() + Arrays.toString(units);
    }
}
