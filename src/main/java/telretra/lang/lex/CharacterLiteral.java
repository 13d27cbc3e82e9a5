package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/// A character constant after its escape sequences have been decoded and its
/// value computed.
public record CharacterLiteral(EncodingPrefix prefix, List<Integer> characters,
                               long value) {

    public CharacterLiteral {
        // The list is copied so the record does not change if the caller's list does.
        characters = List.copyOf(characters);
    }

    public static CharacterLiteral parse(Token token, DiagnosticSink sink) {
        if (token.kind() != TokenKind.CHARACTER_CONSTANT) {
            throw new IllegalArgumentException("Not a character constant: " + token);
        }
        List<EscapeSequences.DecodedCharacter> decoded = EscapeSequences.decode(token, sink);
        EncodingPrefix prefix = EncodingPrefix.ofLiteral(token.text());
        List<Integer> characters = new ArrayList<>(decoded.size());
        List<Long> units = new ArrayList<>(decoded.size());
        for (EscapeSequences.DecodedCharacter character : decoded) {
            // Decoded values above Integer.MAX_VALUE are clamped rather than wrapped by the cast.
            characters.add((int) Math.min(character.value(), Integer.MAX_VALUE));
            // One character may encode to several code units. The value below is built from the
            // units, not the characters.
            CodeUnits.encode(token, character, prefix, units, sink);
        }
        if (units.isEmpty()) {
            // An empty constant is reported and given the value zero.
            sink.report(DiagnosticCode.EMPTY_CHARACTER_CONSTANT, token.span());
            return new CharacterLiteral(prefix, characters, 0);
        }
        return new CharacterLiteral(prefix, characters, valueOf(token, prefix, units, sink));
    }

    private static long valueOf(
        Token token, EncodingPrefix prefix, List<Long> units, DiagnosticSink sink
    ) {
        if (units.size() == 1) {
            long unit = units.get(0);
            // A single code unit is converted to the character type, which is
            // where a signed plain character becomes negative: '\xff' is -1.
            return switch (prefix) {
                // The cast to byte keeps the low 8 bits sign-extended, so 0xff gives -1.
                case NONE -> (byte) unit;
                // Wide constants keep the low 32 bits, sign-extended.
                case WIDE -> (int) unit;
                case UTF8, UTF16, UTF32 -> unit;
            };
        }
        // Prefixed constants with several code units are reported but still given a value.
        if (prefix != EncodingPrefix.NONE) {
            sink.report(DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE, token.span(),
                "literal", token.text());
            // Only the last code unit is kept.
            return valueOf(token, prefix, units.subList(units.size() - 1, units.size()), sink);
        }
        // More than four units is reported as out of range, but a value is still computed below.
        if (units.size() > 4) {
            sink.report(DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE, token.span(),
                "literal", token.text());
        } else {
            sink.report(DiagnosticCode.MULTI_CHARACTER_CONSTANT, token.span(),
                "literal", token.text());
        }
        int value = 0;
        for (long unit : units) {
            // Each earlier character is shifted out and lost before the next is
            // combined, so only the bytes of the last four survive at all. 'hello'
            // comes out as 'ello'.
            value = (value << 8) | (int) unit;
        }
        return value;
    }
}
