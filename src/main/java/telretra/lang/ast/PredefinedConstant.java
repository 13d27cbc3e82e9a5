package telretra.lang.ast;

import telretra.lang.source.Span;

/** {@code true}, {@code false} or {@code nullptr}. */
public record PredefinedConstant(Span span, PredefinedConstantKind kind) implements Constant {
}
