/*
 * Gathers a node record's child nodes by reflection: a ClassValue builds, once per record class,
 * method handles for the components typed as a node or a List, and of calls each handle in
 * component order, adding nodes directly and flattening list elements that are nodes.
 * AstNode.children delegates here, so no node type writes its own traversal.
 */
package telretra.lang.ast;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

/** Collects the child nodes of a node record through its component accessors, cached per class. */
final class Children {

    /** The accessors of the components that can hold nodes or lists of nodes. */
    private static final ClassValue<List<MethodHandle>> ACCESSORS = new ClassValue<>() {
        @Override
        protected List<MethodHandle> computeValue(final Class<?> type) {
            final var accessors = new ArrayList<MethodHandle>();
            for (final RecordComponent component : type.getRecordComponents()) {
                final var componentType = component.getType();
                // Only components declared as a node type or as List qualify; a List of tokens
                // passes here too and is filtered element by element in of.
                if (AstNode.class.isAssignableFrom(componentType) || componentType == List.class) {
                    try {
                        // Adapting the handle to (Object)Object lets invoke take any node without
                        // knowing its record type; publicLookup needs the record class and
                        // accessor to be public, or this throws IllegalStateException.
                        accessors.add(MethodHandles.publicLookup().unreflect(component.getAccessor())
                                .asType(MethodType.methodType(Object.class, Object.class)));
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException("Cannot read " + component, e);
                    }
                }
            }
            return List.copyOf(accessors);
        }
    };

    private Children() {
    }

    static List<AstNode> of(final AstNode node) {
        final var children = new ArrayList<AstNode>();
        for (final MethodHandle accessor : ACCESSORS.get(node.getClass())) {
            final Object value;
            try {
                value = accessor.invoke(node);
            } catch (final Throwable e) {
                throw new IllegalStateException("Cannot read a component of " + node.getClass(), e);
            }
            // A null component matches neither branch and is skipped, which is how absent parts
            // drop out.
            if (value instanceof final AstNode child) {
                children.add(child);
            } else if (value instanceof final List<?> list) {
                for (final Object element : list) {
                    // Lists of tokens hold no nodes and add nothing.
                    if (element instanceof final AstNode child) {
                        children.add(child);
                    }
                }
            }
        }
        return children;
    }
}
