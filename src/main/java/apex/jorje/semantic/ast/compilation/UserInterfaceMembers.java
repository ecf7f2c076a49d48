/*
 * Collects the method nodes of an interface declaration. Any member that is not a MethodMember
 * gets no node here.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.InterfaceDecl;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The member nodes of an interface: its methods.
 */
public final class UserInterfaceMembers {
    /**
     * Read only by toString.
     */
    private final TypeInfo type;
    private final List<Method> methods;

    private UserInterfaceMembers(TypeInfo type, List<Method> methods) {
        this.type = type;
        this.methods = methods;
    }

    public static UserInterfaceMembers create(AstNode parent, TypeInfo type, InterfaceDecl decl) {
        // The methods keep their declaration order, and each one is given the passed parent node.
        return new UserInterfaceMembers(type, decl.members.stream()
                .filter(BlockMember.MethodMember.class::isInstance)
                .map(member -> new Method(parent, (BlockMember.MethodMember) member))
                .collect(Collectors.toList()));
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Method> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("methods", methods).toString();
    }
}
