package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code switch (expression) body}. */
public record SwitchStatement(Span span, List<AttributeSpecifier> attributes, Expression controllingExpression,
        Statement body) implements UnlabeledStatement {
}
