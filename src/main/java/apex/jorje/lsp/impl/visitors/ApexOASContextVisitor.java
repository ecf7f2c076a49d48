/*
 * Collects documentation details for one Apex class into a shared
 * ApexClassOASGatherContextResponse: its inner-class symbols, annotations and doc comment, plus
 * the annotations, comments and symbols of fields, properties and methods already listed in the
 * response. Each visit method only fills in entries the response already contains, found by name
 * through getProperty or getMethod; it never adds new property or method entries. Doc comments
 * come from running a separate DocCommentVisitor over each node against the hidden-token map.
 * setHiddenTokenMap must be called before traversal starts.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.lsp.api.apexoas.ApexClassOASGatherContextResponse;
import apex.jorje.lsp.api.apexoas.ApexOASMethodDetail;
import apex.jorje.lsp.api.apexoas.ApexOASPropertyDetail;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.utils.Symbols;
import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.URI;
import java.util.List;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class ApexOASContextVisitor extends AstVisitor<AdditionalPassScope> {

    private final Symbols symbols;
    private final URI uri;

    private Document document;

    /**
     * Stays null until setHiddenTokenMap runs, and getCommentsForNode calls map on it directly, so
     * that setter has to be called before any node is visited; passing null there gives an empty
     * Optional, and every comment lookup then returns empty.
     */
    private Optional<NavigableMap<Integer, HiddenToken>> hiddenTokenMap;

    private final ApexClassOASGatherContextResponse gatherContextResponse;

    /**
     * Set by the first UserClass visit and never reset, so one instance serves exactly one
     * outermost class.
     */
    private boolean inClass = false;

    @AssistedInject
    public ApexOASContextVisitor(Symbols symbols,
                                 @Assisted URI uri,
                                 @Assisted ApexClassOASGatherContextResponse response)  {
        this.symbols = symbols;
        this.uri = uri;
        this.gatherContextResponse = response;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {

        /*
        Inner classes
         */
        String innerClassName = node.getDefiningType().getApexName();

        // A nested class's Apex name is prefixed with the outer name and a dot. With
        // classDetail.name "Foo", "Foo.Bar" matches, while "FooBar" and "Foo" itself do not, so
        // the outer class is never listed as its own inner class.
        if (innerClassName.startsWith(gatherContextResponse.classDetail.name + ".")) {
            DocumentSymbol innerClassSymbol = symbols.from(uri, node);
            // The symbol's name is replaced with the full dotted name so that inner classes with
            // the same simple name stay distinguishable.
            innerClassSymbol.setName(innerClassName);
            gatherContextResponse.classDetail.innerClasses.add(innerClassSymbol);
        }

        // Only the first UserClass visited is processed. Later ones, listed above as inner
        // classes, return false here, so the members of nested classes are never visited.
        if (inClass) return false;

        inClass = true;

        // Annotations are appended, not replaced, so the list keeps whatever the response already
        // held.
        gatherContextResponse.classDetail.annotations
                         .addAll(getAnnotations(node.getModifiers().getModifiers()));

        /*
        comment
         */
        Optional<String> comment = getCommentsForNode(node, Either.forLeft(node.getDefiningType()));
        comment.ifPresent(c -> gatherContextResponse.classDetail.comment = c);

        return true;
    }

    @Override
    public boolean visit(Property node, AdditionalPassScope scope) {
        String propertyName = node.getFieldInfo().getName();

        Optional<ApexOASPropertyDetail> existingProperty = gatherContextResponse.getProperty(propertyName);

        // The symbol is built even when no matching property exists; it is only attached inside
        // ifPresent.
        DocumentSymbol propertySymbol = symbols.from(uri, node);
        propertySymbol.setName(propertyName);

        // A property name missing from the response is ignored entirely, so only properties the
        // response already lists get details.
        existingProperty.ifPresent(r -> {
            r.documentSymbol = propertySymbol;
            r.annotations.addAll(getAnnotations(node.getModifiers()));
            Optional<String> comment = getCommentsForNode(node, Either.forRight(node.getFieldInfo()));
            comment.ifPresent(c -> r.comment = c);
        });

        // Returning false keeps traversal out of the property's accessors.
        return false;
    }

    /**
     * Constructors, static initializers and any method whose name contains "clone(" are dropped
     * before lookup, so they never receive annotations or comments.
     */
    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        /*
        constructor
        static init
         */
        if (node.getMethodInfo().isConstructor() ||
                node.getMethodInfo().isStaticInitialization() ||
                node.getMethodInfo().getName().contains("clone("))
            return false;

        // The lookup uses the method name alone, without parameter types.
        Optional<ApexOASMethodDetail> existingMethod = gatherContextResponse.getMethod(node.getMethodInfo().getName());
        existingMethod
            .ifPresent(r -> {
                r.annotations.addAll(getAnnotations(node.getModifiers()));
                Optional<String> comment = getCommentsForNode(node, Either.forRight(node.getMethodInfo()));
                comment.ifPresent(c -> r.comment = c);
            });

        // Returning false stops traversal from entering the method body.
        return false;
    }

    @Override
    public boolean visit(Field node, AdditionalPassScope scope) {
        String fieldName = node.getFieldInfo().getName();

        Optional<ApexOASPropertyDetail> existingProperty = gatherContextResponse.getProperty(fieldName);

        DocumentSymbol propertySymbol = symbols.from(uri, node);
        propertySymbol.setName(fieldName);

        existingProperty.ifPresent(r -> {
            r.documentSymbol = propertySymbol;
            // A Field's modifiers need one more getModifiers call to reach the ModifierGroup,
            // unlike a Property's.
            r.annotations.addAll(getAnnotations(node.getModifiers().getModifiers()));
            Optional<String> comment = getCommentsForNode(node, Either.forRight(node.getFieldInfo()));
            comment.ifPresent(c -> r.comment = c);
        });

        return false;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * A null map is stored as an empty Optional rather than as null.
     */
    public void setHiddenTokenMap(NavigableMap<Integer, HiddenToken> hiddenTokenMap) {
        this.hiddenTokenMap = Optional.ofNullable(hiddenTokenMap);
    }

    /**
     * Maps each annotation to the Apex name of its type, in the group's order; a group with no
     * annotations gives an empty list.
     */
    private static List<String> getAnnotations(ModifierGroup node) {
        return node
            .getAnnotations()
            .stream()
            .map(a -> a.getType().getApexName())
            .collect(Collectors.toList());
    }

    /**
     * Runs a fresh DocCommentVisitor over the node with a scope that holds the reference symbol,
     * so only the declaration matching that symbol can set the comment. The result is empty when
     * no token map was set or no adjacent block comment was found.
     */
    private Optional<String> getCommentsForNode(AstNode node, Either<TypeInfo, Member> reference) {
        return hiddenTokenMap
            .map(tokenMap -> {
                final DocCommentVisitor documentVisitor = new DocCommentVisitor();
                final DocCommentScope commentScope = new DocCommentScope(reference, tokenMap);
                node.traverse(documentVisitor, commentScope);
                return commentScope.getComment();
            })
            .orElse(Optional.empty());
    }
}
