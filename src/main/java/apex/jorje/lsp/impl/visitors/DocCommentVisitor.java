/*
 * Finds the block doc comment written directly above one declaration, named by the Either held in
 * DocCommentScope. The left side is a type and the right side is a field, property or method. As
 * the traversal leaves each class, enum, interface, field, property or method node, the node is
 * compared against that reference symbol. On a match, setCommentIfExists looks up the nearest
 * preceding hidden token in the scope's map and stores it as the comment only if it is a block
 * comment ending on the line just before the declaration or its first annotation.
 */
package apex.jorje.lsp.impl.visitors;

import apex.common.base.MoreStrings;
import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.parser.impl.HiddenTokens;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import java.util.List;
import java.util.Map;

public class DocCommentVisitor extends AstVisitor<DocCommentScope> {
    /**
     * Returning true for every node makes the traversal descend into all children, so members
     * nested inside types are reached.
     */
    @Override
    protected boolean defaultVisit() {
        return true;
    }

    /**
     * A Right symbol means a member is being looked up, so type nodes are skipped; only a Left
     * TypeInfo is compared against the class.
     */
    @Override
    public void visitEnd(UserClass node, DocCommentScope scope) {
        super.visit(node, scope);

        if(scope.getSymbol().isRight()) {
            return;
        }

        processType(
                node,
                node.getModifiers()
                        .getModifiers()
                        .getAnnotations(),
                scope
        );
    }

    @Override
    public void visitEnd(UserEnum node, DocCommentScope scope) {
        super.visit(node, scope);

        if(scope.getSymbol().isRight()) {
            return;
        }

        processType(
                node,
                node.getModifiers()
                        .getModifiers()
                        .getAnnotations(),
                scope
        );
    }

    @Override
    public void visitEnd(UserInterface node, DocCommentScope scope) {
        super.visit(node, scope);

        if(scope.getSymbol().isRight()) {
            return;
        }

        processType(
                node,
                node.getModifiers()
                        .getModifiers()
                        .getAnnotations(),
                scope
        );
    }

    @Override
    public void visitEnd(Field node, DocCommentScope scope) {
        super.visit(node, scope);

        // Only a FIELD reference can match a Field node, so the cast to FieldInfo below holds for
        // any symbol that passes this check.
        if(scope.getSymbol().isLeft() || scope.getSymbol().getRight().getMemberType() != Member.Type.FIELD) {
            return;
        }

        final FieldInfo fieldInfo = node.getFieldInfo();
        final FieldInfo referenceFieldInfo = (FieldInfo) scope.getSymbol().getRight();
        // Bytecode names are compared ignoring case, so "myField" and "MYFIELD" match.
        if (fieldInfo != null && MoreStrings.equalsIgnoreCase(fieldInfo.getBytecodeName(), referenceFieldInfo.getBytecodeName())) {
            setCommentIfExists(scope, node.getModifiers().getModifiers().getAnnotations(), node);
        }
    }

    @Override
    public void visitEnd(Property node, DocCommentScope scope) {
        super.visit(node, scope);

        if(scope.getSymbol().isLeft() || scope.getSymbol().getRight().getMemberType() != Member.Type.PROPERTY) {
            return;
        }

        final FieldInfo fieldInfo = node.getFieldInfo();
        final FieldInfo referenceFieldInfo = (FieldInfo) scope.getSymbol().getRight();
        if (fieldInfo != null && MoreStrings.equalsIgnoreCase(fieldInfo.getBytecodeName(), referenceFieldInfo.getBytecodeName())) {
            setCommentIfExists(scope, node.getModifiers().getAnnotations(), node);
        }
    }

    @Override
    public void visitEnd(Method node, DocCommentScope scope) {
        super.visit(node, scope);

        if(scope.getSymbol().isLeft() || scope.getSymbol().getRight().getMemberType() != Member.Type.METHOD) {
            return;
        }

        final MethodInfo methodInfo = node.getMethodInfo();
        final MethodInfo referenceMethodInfo = (MethodInfo) scope.getSymbol().getRight();

        // Methods are matched by signature equivalence rather than by name, so each overload is
        // told apart by its parameters.
        if (methodInfo != null && SignatureEquivalence.isEquivalent(methodInfo.getSignature(), referenceMethodInfo.getSignature())) {
            setCommentIfExists(scope, node.getModifiers().getAnnotations(), node);
        }
    }

    private int getEndLine(HiddenToken value) {
        final int startLine = value.getLocation().getLine();
        return startLine + (int)value.getValue().chars().filter(s -> s == '\n').count();
    }

    private void processType(Compilation node, List<Annotation> annotations, DocCommentScope scope) {
        TypeInfo typeInfo = node.getDefiningType();
        if (typeInfo != null && TypeInfoEquivalence.isEquivalent(typeInfo, scope.getSymbol().getLeft())) {
            setCommentIfExists(scope, annotations, node);
        }
    }

    private void setCommentIfExists(DocCommentScope scope, List<Annotation> annotations, AstNode node) {
        final int lineNumber = annotations.isEmpty()
                ? node.getLoc().getLine()
                : annotations.stream().map(a -> a.getLoc().getLine()).sorted().findFirst().get();
        // lowerEntry picks the entry with the greatest key strictly below the node's start index,
        // so only one hidden token, the closest preceding one, is considered. If none exists, no
        // comment is set.
        final Map.Entry<Integer, HiddenToken> commentEntry = scope.getHiddenTokenMap().lowerEntry(node.getLoc().getStartIndex());
        if(commentEntry == null) {
            return;
        }

        final int endLine = getEndLine(commentEntry.getValue());
        if(endLine + 1 == lineNumber) {
                commentEntry.getValue().accept(new HiddenToken.Visitor<Void>() {
                    @Override
                    public Void visit(HiddenTokens.BlockComment hiddenToken) {
                        scope.setComment(hiddenToken.getValue());
                        return null;
                    }

                    // Inline comments are accepted by the visitor but leave the scope's comment
                    // unset, so only block comments count.
                    @Override
                    public Void visit(HiddenTokens.InlineComment hiddenToken) {
                        return null;
                    }
                });
        }
    }
}
