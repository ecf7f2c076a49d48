/*
 * A subclass overrides only the node kinds it handles, as CodeUnit's register and Resolver do, and
 * the scope type T carries whatever state its walk needs.
 */
package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.ModifierNode;

/**
 * Visits the semantic tree. A node calls visit, then, only when it returned true, traverses its
 * children, and calls visitEnd in any case. Every visit returns defaultVisit() (false) unless
 * overridden; every visitEnd does nothing.
 */
public abstract class AstVisitor<T extends Scope> {

    /**
     * Overriding this one method changes the default for every node kind at once; returning true
     * makes the visitor descend into every node it does not handle itself.
     */
    protected boolean defaultVisit() {
        return false;
    }

    /**
     * A type's children are reached only if this returns true; CodeUnit.register returns true for
     * classes but false for interfaces and enums.
     */
    public boolean visit(UserClass node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(UserClass node, T scope) {
    }

    public boolean visit(UserInterface node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(UserInterface node, T scope) {
    }

    public boolean visit(UserEnum node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(UserEnum node, T scope) {
    }

    public boolean visit(UserTrigger node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(UserTrigger node, T scope) {
    }

    public boolean visit(AnonymousClass node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(AnonymousClass node, T scope) {
    }

    public boolean visit(Field node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(Field node, T scope) {
    }

    /**
     * Property.traverse ignores this result, since a property has no children.
     */
    public boolean visit(Property node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(Property node, T scope) {
    }

    public boolean visit(Method node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(Method node, T scope) {
    }

    /**
     * ModifierNode.traverse ignores this result as well, since it has no children.
     */
    public boolean visit(ModifierNode node, T scope) {
        return defaultVisit();
    }

    public void visitEnd(ModifierNode node, T scope) {
    }
}
