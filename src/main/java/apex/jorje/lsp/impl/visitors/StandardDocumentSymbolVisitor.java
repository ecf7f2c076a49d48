/*
 * Builds the LSP document-symbol tree for one Apex source file. Classes, enums, interfaces and
 * triggers are pushed onto a stack when visited and popped when left. Each symbol created
 * meanwhile, type or member, is attached as a child of the stack's top symbol, or to the root list
 * when the stack is empty. Classes, enums, interfaces and methods with bodies get a range running
 * from the start of their name to the end of their body, with the name as the selection range;
 * this needs setDocument to have been called. The finished tree is read through getDocumentSymbol
 * after traversal.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.Symbols;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolKind;

public class StandardDocumentSymbolVisitor extends AstVisitor<AdditionalPassScope> {

    private final Symbols symbols;
    private final URI uri;

    /*
    list that contains root elements of a document
     */
    private final List<DocumentSymbol> rootDocumentSymbols;
    /**
     * Holds the currently open containers, innermost on top. Every push in a visit method is
     * paired with a pop in the matching visitEnd.
     */
    private final Stack<DocumentSymbol> hierarchyPosition;

    private Document document;

    @AssistedInject
    public StandardDocumentSymbolVisitor(Symbols symbols,
                                         @Assisted URI uri) {
        this.rootDocumentSymbols = new ArrayList<>();
        this.symbols = symbols;
        this.uri = uri;
        hierarchyPosition = new Stack<>();
    }

    /**
     * Returns the live list, not a copy, so it keeps growing if this instance visits more nodes.
     */
    public List<DocumentSymbol> getDocumentSymbol() {
        return rootDocumentSymbols;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        DocumentSymbol classSymbol = symbols.from(uri, node);
        Location loc = node.getBodyLoc();
        calculateRange(node, classSymbol, loc);
        // The symbol is attached to its parent before being pushed, so a nested class becomes a
        // child of its enclosing class rather than of itself.
        addSymbolToHierarchy(classSymbol);
        hierarchyPosition.push(classSymbol);
        return true;
    }

    @Override
    public void visitEnd(UserClass node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);
        // The empty check keeps an unbalanced visitEnd from throwing EmptyStackException.
        if (!hierarchyPosition.isEmpty())
            hierarchyPosition.pop();
    }

    @Override
    public boolean visit(UserEnum node, AdditionalPassScope scope) {
        // can create an enum symbol
        DocumentSymbol enumSymbol = symbols.from(uri, node);
        Location loc = node.getBodyLoc();
        calculateRange(node, enumSymbol, loc);
        addSymbolToHierarchy(enumSymbol);
        hierarchyPosition.push(enumSymbol);
        return true;
    }

    @Override
    public void visitEnd(UserEnum node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);
        if (!hierarchyPosition.isEmpty())
            hierarchyPosition.pop();
    }

    @Override
    public boolean visit(UserInterface node, AdditionalPassScope scope) {
        DocumentSymbol interfaceSymbol = symbols.from(uri, node);
        Location loc = node.getBodyLoc();
        calculateRange(node, interfaceSymbol, loc);
        addSymbolToHierarchy(interfaceSymbol);
        hierarchyPosition.push(interfaceSymbol);
        return true;
    }

    @Override
    public void visitEnd(UserInterface node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);
        if (!hierarchyPosition.isEmpty())
            hierarchyPosition.pop();
    }

    @Override
    public boolean visit(UserTrigger node, AdditionalPassScope scope) {
        // Triggers get no range recalculation, so they keep whatever ranges Symbols.from assigned.
        DocumentSymbol triggerSymbol = symbols.from(uri, node);
        addSymbolToHierarchy(triggerSymbol);
        hierarchyPosition.push(triggerSymbol);

        return true;
    }

    @Override
    public void visitEnd(UserTrigger node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);
        if (!hierarchyPosition.isEmpty())
            hierarchyPosition.pop();
    }

    @Override
    public boolean visit(Property node, AdditionalPassScope scope) {
        DocumentSymbol propertySymbol = symbols.from(uri, node);
        addSymbolToHierarchy(propertySymbol);
        // A property is added as a leaf; its accessors never appear in the tree.
        return false; // because we're not visiting children
    }

    @Override
    public boolean visit(Field node, AdditionalPassScope scope) {
        DocumentSymbol fieldSymbol = symbols.from(uri, node);
        // An enum constant is a Field whose parent on the stack has kind Enum, so it is shown as
        // EnumMember. Fields of a class keep the kind Symbols.from gave them.
        if (!hierarchyPosition.isEmpty()
                && hierarchyPosition.peek().getKind() == SymbolKind.Enum) {
            // enum constants are fields of the enclosing enum
            fieldSymbol.setKind(SymbolKind.EnumMember);
        }
        addSymbolToHierarchy(fieldSymbol);
        return true;
    }

    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        // Generated methods get no symbol, but traversal still enters them because true is
        // returned.
        if (!symbols.isGenerated(node)) {
            DocumentSymbol methodSymbol = symbols.from(uri, node);
            // A method without a body, such as an abstract or interface method, passes a null
            // location, so calculateRange leaves its ranges untouched.
            Location loc = node.getBody().hasBody() ? node.getBodyLocation() : null;
            calculateRange(node, methodSymbol, loc);
            addSymbolToHierarchy(methodSymbol);
        }

        return true; // though the body of this would be visited, there wouldn't be any elements that are relevant to us atm
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    private void addSymbolToHierarchy(DocumentSymbol symbol) {
        if(hierarchyPosition.isEmpty()) {
            rootDocumentSymbols.add(symbol);
        } else {
            List<DocumentSymbol> children =  hierarchyPosition.peek().getChildren();
            // Symbols.from may leave children null, so the list is created on the first child
            // added.
            if (children == null) {
                hierarchyPosition.peek().setChildren(new ArrayList<DocumentSymbol>());
            }
            hierarchyPosition.peek().getChildren().add(symbol);
        }
    }

    private void calculateRange(AstNode node, DocumentSymbol symbol, Location loc) {
        if (loc != null && document != null) {
            // If either location cannot be converted, the exception is swallowed and the symbol
            // keeps the ranges it already had.
            try {
                Range nameRange = Locations.Ranges.from(document, node.getLoc());
                Range bodyRange = Locations.Ranges.from(document, loc);
                Range range = new Range(new Position(nameRange.getStart().getLine(), nameRange.getStart().getCharacter()),
                        new Position(bodyRange.getEnd().getLine(), bodyRange.getEnd().getCharacter()));
                symbol.setRange(range);
                symbol.setSelectionRange(nameRange);
            } catch (BadLocationException e) {
                // thrown by positions not found by offset, but given that we will have a valid AST, the locations must be in document
            }
        }
    }
}
