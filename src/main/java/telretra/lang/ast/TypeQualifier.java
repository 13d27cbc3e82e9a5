package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code const}, {@code volatile}, {@code restrict} or {@code _Atomic} used as a qualifier. */
public record TypeQualifier(Span span, TypeQualifierKeyword keyword) implements DeclarationSpecifier {
}
