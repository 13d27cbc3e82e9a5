package telretra.lang.ast;

/** A constant other than a string literal. */
public sealed interface Constant extends Expression
        permits IntegerConstant, FloatingConstant, CharacterConstant, PredefinedConstant {
}
