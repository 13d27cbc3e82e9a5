package telretra.lang.types;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A function type. Parameter types are already adjusted (arrays and functions
 * to pointers); {@code f()} and {@code f(void)} both have no parameters. Two
 * function types are equal whatever their parameter names.
 */
public record FunctionType(CType returnType, List<Parameter> parameters, boolean isVariadic) implements CType {

    /** One parameter: its adjusted type and its name, if it has one. */
    public record Parameter(CType type, @Nullable String name) {
    }

    public FunctionType {
        // An unmodifiable copy, so later changes to the caller's list do not affect this type.
        parameters = List.copyOf(parameters);
    }

    /** Functions take no qualifiers. */
    @Override
    public Qualifiers qualifiers() {
        return Qualifiers.NONE;
    }

    @Override
    public FunctionType qualified(Qualifiers added) {
        // Qualifying a function type has no effect: the same instance comes back and qualifiers()
        // stays NONE.
        return this;
    }

    @Override
    public FunctionType unqualified() {
        return this;
    }

    /** A function has no size. */
    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Parameter names are dropped before comparing, so int(int a) equals int(int b).
        return other instanceof FunctionType f && returnType.equals(f.returnType) && isVariadic == f.isVariadic
                && parameterTypes().equals(f.parameterTypes());
    }

    @Override
    public int hashCode() {
        // Hashes parameter types only, never names, so that types equal by the rule above get
        // equal hash codes.
        return 31 * returnType.hashCode() + parameterTypes().hashCode() + (isVariadic ? 1 : 0);
    }

    private List<CType> parameterTypes() {
        return parameters.stream().map(Parameter::type).toList();
    }

    @Override
    public String toString() {
        return spelling();
    }
}
