package apex.jorje.lsp.impl.visitors;

import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleResponse;
import apex.jorje.lsp.api.apexoas.SymbolEligibility;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.apexoas.ApexOASClientConfig;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.Symbols;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;

import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.URI;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolKind;

/**
 * The second phase of isEligible, over the top-level class: gives the listed methods and properties
 * their ranges (a method's from its name to its body's end), and keeps a method Apex OAS eligible
 * only with one of the method annotations, or, in a class with a REST class annotation, one of the
 * REST method annotations.
 */
public class ApexOASEligibleSymbolVisitor extends AstVisitor<AdditionalPassScope> {

    private final Symbols symbols;
    private final URI uri;
    private final ApexClassOASEligibleResponse response;
    private final ApexOASClientConfig config;

    /**
     * This must be set before traversal, because ranges of methods with bodies are read from it.
     */
    private Document document;
    private boolean inClass = false;
    /**
     * This is set only by the visit of the top-level class, and it applies to all of that class's
     * methods.
     */
    private boolean restClass;

    @AssistedInject
    public ApexOASEligibleSymbolVisitor(Symbols symbols,
                                        Provider<ServerSetup> serverSetupProvider,
                                        @Assisted URI uri,
                                        @Assisted ApexClassOASEligibleResponse response) {
        this.symbols = symbols;
        this.uri = uri;
        this.response = response;
        this.config = new ApexOASClientConfig(serverSetupProvider);
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        // The first class visited is the top-level one; inner classes are skipped.
        if (inClass) {
            // Returning false skips the inner class and its members, so their declarations never
            // claim a listed symbol.
            return false;
        }
        inClass = true;
        restClass = hasAnnotation(node.getModifiers().getModifiers(), config.apexOASClassRestAnnotations);
        return true;
    }

    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        nextUnplaced(SymbolKind.Method, node.getMethodInfo().getName()).ifPresent(symbol -> {
            DocumentSymbol source = symbols.from(uri, node);
            Range range = source.getRange();
            // A method without a body keeps its name's range. On a BadLocationException it also
            // keeps that range.
            if (node.getBody().hasBody()) {
                try {
                    range = new Range(range.getStart(),
                            Locations.Ranges.from(document, node.getBodyLocation()).getEnd());
                } catch (BadLocationException e) {
                    // the compiled source is the document's text, so its locations are in it
                }
            }
            symbol.docSymbol.setRange(range);
            symbol.docSymbol.setSelectionRange(source.getSelectionRange());
            ModifierGroup modifiers = node.getModifiers();
            // With &=, this pass can only clear eligibility. A method the first phase rejected
            // stays rejected, even when annotated.
            symbol.isApexOasEligible &= hasAnnotation(modifiers, config.apexOASMethodAnnotations)
                    || (restClass && hasAnnotation(modifiers, config.apexOASMethodRestAnnotations));
        });
        // Children of methods and properties are not visited.
        return false;
    }

    @Override
    public boolean visit(Property node, AdditionalPassScope scope) {
        nextUnplaced(SymbolKind.Property, node.getFieldInfo().getName()).ifPresent(symbol -> {
            DocumentSymbol source = symbols.from(uri, node);
            symbol.docSymbol.setRange(source.getRange());
            symbol.docSymbol.setSelectionRange(source.getSelectionRange());
        });
        return false;
    }

    /** The first listed symbol of the kind and name with no range yet: overloads pair up in order. */
    private Optional<SymbolEligibility> nextUnplaced(SymbolKind kind, String name) {
        // Setting a range marks a symbol as placed, so each listed symbol pairs with at most one
        // declaration. Names match ignoring case. A listed symbol with no declaration keeps a null
        // range.
        return response.symbols.stream()
                .filter(s -> s.docSymbol.getKind() == kind && s.docSymbol.getRange() == null)
                .filter(s -> s.docSymbol.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    private static boolean hasAnnotation(ModifierGroup modifiers, Predicate<String> names) {
        // The predicate is tested against each annotation type's Apex name, and one match is
        // enough.
        return modifiers.getAnnotations().stream().anyMatch(a -> names.test(a.getType().getApexName()));
    }
}
