package telretra.lang.edit;

import java.util.List;

/**
 * One entry of a file's outline.
 *
 * @param name           the declared name
 * @param kind           what it declares
 * @param detail         its type or declaration, or {@code ""}
 * @param range          the whole declaration
 * @param selectionRange the name
 * @param children       the members or enumerators of a tag, else empty
 */
public record DocumentSymbol(String name, SymbolKind kind, String detail, Range range, Range selectionRange,
                             List<DocumentSymbol> children) {

    public DocumentSymbol {
        // Copies the list, so later changes to the caller's list do not show; a null list or
        // element throws.
        children = List.copyOf(children);
    }
}
