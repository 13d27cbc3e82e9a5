package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.CallExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Minimal type queries for an expression parsed from text outside the analyzed tree, evaluated against a given lexical scope.
 *
 * <p>This is not a general type check: identifiers are resolved by name lookup, and parentheses, member access, subscripts, calls,
 * dereference, address-of and increments by shape.
 */
final class FragmentTypes {

    private FragmentTypes() {
        // not constructible
    }

    /**
     * The type of {@code expression} when evaluated with {@code scope} as the innermost lexical scope, or {@code null} when the chain does not
     * resolve. Only the handled shapes resolve; anything else answers {@code null}.
     */
    static @Nullable CType typeOf(Expression expression, Scope scope) {
        // A missing symbol, unhandled shape or untyped sub-expression makes the whole chain null
        // rather than guessing.
        return switch (expression) {
            // Lookup goes through the scope's parents, so fragments see locals and file-scope
            // names visible at that point.
            case IdentifierExpression id -> scope.lookup(id.name()).map(Symbol::type).orElse(null);
            case ParenthesizedExpression p -> typeOf(p.expression(), scope);
            case MemberExpression m -> {
                CType object = typeOf(m.object(), scope);
                TagDeclaration record = object == null ? null : recordOf(object, m.operator());
                yield record == null ? null
                    : record.findMember(m.member().name()).map(TagDeclaration.Member::type).orElse(null);
            }
            case SubscriptExpression s -> {
                CType array = typeOf(s.array(), scope);
                yield array == null ? null : elementOf(array);
            }
            case CallExpression c -> {
                CType callee = typeOf(c.callee(), scope);
                // A callee typed as a function pointer is called through its pointee.
                CType function = callee instanceof PointerType p ? p.pointee() : callee;
                yield function instanceof FunctionType f ? f.returnType() : null;
            }
            case UnaryExpression u -> {
                CType operand = typeOf(u.operand(), scope);
                if (operand == null) {
                    yield null;
                }
                yield switch (u.operator()) {
                    case DEREFERENCE -> elementOf(operand);
                    // Address-of always builds a new pointer type, even for operands that are
                    // themselves pointers.
                    case ADDRESS_OF -> PointerType.to(operand);
                    default -> null;
                };
            }
            // Increments keep the operand's type, enough to continue a member or subscript chain.
            case PostfixIncrementExpression p -> typeOf(p.operand(), scope);
            case PrefixIncrementExpression p -> typeOf(p.operand(), scope);
            default -> null;
        };
    }

    /**
     * The record type member access starts from: the operand itself for {@code .}, the pointee for {@code ->}; qualifiers are stripped.
     * Incomplete records answer {@code null} - they have no enumerable members.
     */
    static @Nullable TagDeclaration recordOf(CType type, MemberAccessOperator operator) {
        CType object = type;
        if (operator == MemberAccessOperator.ARROW) {
            if (!(object instanceof PointerType pointer)) {
                return null;
            }
            object = pointer.pointee();
        }
        // Qualifiers are stripped only after the arrow step, so a const pointer to struct still
        // resolves through its pointee.
        TagDeclaration declaration = switch (object.unqualified()) {
            case StructType s -> s.declaration();
            case UnionType u -> u.declaration();
            default -> null;
        };
        return declaration != null && declaration.isComplete() ? declaration : null;
    }

    /**
     * The members {@code record} exposes: its own named members plus, transitively, the members of every complete anonymous struct or union
     * member. Anonymous members themselves are never offered.
     */
    static List<TagDeclaration.Member> visibleMembers(TagDeclaration record) {
        List<TagDeclaration.Member> members = new ArrayList<>();
        collectMembers(record, members);
        return members;
    }

    private static void collectMembers(TagDeclaration record, List<TagDeclaration.Member> into) {
        for (TagDeclaration.Member member : record.members()) {
            if (!member.isAnonymous()) {
                into.add(member);
                continue;
            }
            // An anonymous member that is not a struct or union, or is incomplete, contributes
            // nothing.
            TagDeclaration nested = switch (member.type().unqualified()) {
                case StructType s -> s.declaration();
                case UnionType u -> u.declaration();
                default -> null;
            };
            if (nested != null && nested.isComplete()) {
                collectMembers(nested, into);
            }
        }
    }

    /** The element type of an array or the pointee of a pointer; {@code null} for anything else. */
    private static @Nullable CType elementOf(CType type) {
        // Dereference and subscript share this, so both arrays and pointers index to their
        // element.
        return switch (type.unqualified()) {
            case ArrayType a -> a.element();
            case PointerType p -> p.pointee();
            default -> null;
        };
    }
}
