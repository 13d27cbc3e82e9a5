package telretra.lang.ast;

import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;

/** {@code inline} or {@code _Noreturn}. */
public record FunctionSpecifier(Span span, Keyword keyword) implements DeclarationSpecifier {
}
