/*
 * Pairs a method name with its parameter types in order; toString renders them like a call, e.g.
 * add(Integer, String).
 */
package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * A method's name with its parameter types.
 */
public record Signature(String name, List<TypeInfo> parameterTypes) {
    @Override
    public String toString() {
        return name + parameterTypes.toString().replace('[', '(').replace(']', ')');
    }
}
