package telretra.lang.lex;

/// What a {@link Token} is. The preprocessing lexer gives identifiers, pp-numbers and the
/// other preprocessing-token kinds; {@link Token#classified()} then turns identifiers that spell
/// a keyword into {@link #KEYWORD} and pp-numbers into integer or floating constants.
public enum TokenKind {
    IDENTIFIER,
    /**
     * Only classified() produces this kind. The lexer leaves keywords as identifiers.
     */
    KEYWORD,
    /**
     * classified() turns this into INTEGER_CONSTANT or FLOATING_CONSTANT.
     */
    PP_NUMBER,
    INTEGER_CONSTANT,
    FLOATING_CONSTANT,
    CHARACTER_CONSTANT,
    STRING_LITERAL,
    /// `<stdio.h>` or `"bot.h"` after `#include` or `__has_include(`.
    HEADER_NAME,
    PUNCTUATOR,
    /// A character that begins no other token, or a literal missing its closing quote.
    OTHER,
    NEWLINE,
    END_OF_FILE
}
