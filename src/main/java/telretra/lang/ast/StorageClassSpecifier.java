package telretra.lang.ast;

import telretra.lang.source.Span;

/** A storage class specifier such as {@code static} or {@code typedef}. */
public record StorageClassSpecifier(Span span, StorageClass storageClass) implements DeclarationSpecifier {
}
