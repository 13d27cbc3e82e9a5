package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A whole source file: its external declarations in order. */
public record TranslationUnit(Span span, List<ExternalDeclaration> declarations) implements AstNode {
}
