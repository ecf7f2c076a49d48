/*
 * Turns a class body's parsed members into nodes and fixes the order in which every later pass
 * sees them. Each member goes into a bucket for its kind, keeping source order within the bucket.
 * The buckets are then joined into one list: fields, properties, methods, then inner types.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;

import java.util.ArrayList;
import java.util.List;

/**
 * The member nodes of a class, in the order they are traversed, validated and emitted: fields,
 * properties, methods (constructors and static blocks included), then inner types.
 */
final class UserClassMembers {
    private final List<AstNode> all;

    private UserClassMembers(List<AstNode> all) {
        this.all = all;
    }

    static UserClassMembers create(Errors errors, SourceFile source, AstNode parent, List<BlockMember> members) {
        List<AstNode> fields = new ArrayList<>();
        List<AstNode> properties = new ArrayList<>();
        List<AstNode> methods = new ArrayList<>();
        List<AstNode> innerTypes = new ArrayList<>();
        // A member of any kind not tested below gets no node.
        for (BlockMember member : members) {
            if (member instanceof BlockMember.FieldMember m) {
                fields.add(new Field(parent, m));
            } else if (member instanceof BlockMember.PropertyMember m) {
                properties.add(new Property(parent, m));
            } else if (member instanceof BlockMember.MethodMember m) {
                methods.add(new Method(parent, m));
            } else if (member instanceof BlockMember.StaticBlockMember m) {
                methods.add(new Method(parent, m));
            } else if (member instanceof BlockMember.InnerClassMember m) {
                // An inner declaration is wrapped in a unit of its own kind and built by
                // CompilationUtil.create, so an inner class or interface also declares its
                // hierarchy. The parent becomes its defining node.
                innerTypes.add(CompilationUtil.create(errors, source, parent,
                        new CompilationUnit.ClassDeclUnit(List.of(), List.of(), m.body)));
            } else if (member instanceof BlockMember.InnerInterfaceMember m) {
                innerTypes.add(CompilationUtil.create(errors, source, parent,
                        new CompilationUnit.InterfaceDeclUnit(List.of(), List.of(), m.body)));
            } else if (member instanceof BlockMember.InnerEnumMember m) {
                innerTypes.add(CompilationUtil.create(errors, source, parent,
                        new CompilationUnit.EnumDeclUnit(List.of(), List.of(), m.body)));
            }
        }
        // Example: the members method m, field f, inner class C, property p and field g come out
        // in the order f, g, p, m, C.
        List<AstNode> all = new ArrayList<>(fields);
        all.addAll(properties);
        all.addAll(methods);
        all.addAll(innerTypes);
        return new UserClassMembers(all);
    }

    /**
     * Returns the held list itself, so every caller gets the same instance.
     */
    List<AstNode> getAll() {
        return all;
    }

    @Override
    public String toString() {
        return all.toString();
    }
}
