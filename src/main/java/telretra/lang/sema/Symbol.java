package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * A named entity of one translation unit. Symbols compare by identity: redeclarations of one entity
 * share one symbol.
 */
public sealed interface Symbol permits VariableSymbol, FunctionSymbol, TypedefSymbol, EnumConstantSymbol,
        LabelSymbol {

    String name();

    /**
     * For a VariableSymbol this can change during analysis, for example when an array of unknown
     * length is completed from its initializer.
     */
    CType type();

    /** Where the symbol was first declared. */
    Span span();

    /** The position of the symbol in creation order, unique within the unit. */
    int declarationIndex();
}
