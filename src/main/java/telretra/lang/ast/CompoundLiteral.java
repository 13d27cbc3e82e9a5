package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code (storage-classes type){ initializers }}. */
public record CompoundLiteral(Span span, List<StorageClassSpecifier> storageClassSpecifiers, TypeName typeName,
        BracedInitializer initializer) implements Expression {
}
