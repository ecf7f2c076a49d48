/*
 * Builds the predicate that narrows eligibility symbols to what one request asked for. A symbol
 * passes when it is eligible in either sense and is a method or property selected by the rule for
 * its kind: every symbol of that kind when the matching include flag is true, otherwise those
 * whose range spans the requested line when a position is given, otherwise those whose name
 * contains one of the requested names.
 */
package apex.jorje.lsp.impl.apexoas;

import apex.jorje.lsp.api.apexoas.SymbolEligibility;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolKind;

public class SymbolFilter {

    /**
     * The include flags are boxed and only Boolean.TRUE counts, so null behaves as false. Name
     * lists are lower-cased once here rather than on every test.
     */
    public static Predicate<SymbolEligibility> createFilter(
            Boolean includeAllMethods, Boolean includeAllProperties, Position position,
            List<String> methodNames, List<String> propertyNames) {
        Optional<List<String>> lowerMethodNames = Optional.ofNullable(methodNames).map(names -> names.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList()));

        Optional<List<String>> lowerPropertyNames =
                Optional.ofNullable(propertyNames).map(names -> names.stream()
                        .map(String::toLowerCase)
                        .collect(Collectors.toList()));

        Optional<Position> optPosition = Optional.ofNullable(position);

        // Either verdict may be null; Boolean.TRUE.equals treats null as not eligible.
        Predicate<SymbolEligibility> isEligiblePredicate = symbol -> Boolean.TRUE.equals(symbol.isEligible);
        Predicate<SymbolEligibility> isApexOASEligiblePredicate =
                symbol -> Boolean.TRUE.equals(symbol.isApexOasEligible);
        Predicate<SymbolEligibility> positionPredicate = symbol -> {
            //early-exit, this position is not required
            if (optPosition.isEmpty()) {
                return true;
            }
            return optPosition.map(posit -> matchesPosition(symbol.docSymbol, posit)).orElse(false);
        };

        Predicate<SymbolEligibility> methodPredicate = symbol -> {
            if (Boolean.TRUE.equals(includeAllMethods)) {
                return isMethod(symbol.docSymbol);
            }
            // A position takes precedence over the name list; when it is set, methodNames is not
            // consulted.
            if (optPosition.isPresent()) {
                return isMethod(symbol.docSymbol) && positionPredicate.test(symbol);
            }
            return isMethod(symbol.docSymbol) && isNameMatch(lowerMethodNames, symbol);
        };

        Predicate<SymbolEligibility> propertyPredicate = symbol -> {
            if (Boolean.TRUE.equals(includeAllProperties)) {
                return isProperty(symbol.docSymbol);
            }
            if (optPosition.isPresent()) {
                return isProperty(symbol.docSymbol) && positionPredicate.test(symbol);
            }
            return isProperty(symbol.docSymbol) && isNameMatch(lowerPropertyNames, symbol);
        };

        // Evaluates as (OAS eligible or generally eligible) and (selected method or selected
        // property).
        return isApexOASEligiblePredicate
                .or(isEligiblePredicate)
                .and(methodPredicate.or(propertyPredicate));
    }

    private static boolean matchesPosition(DocumentSymbol symbol, Position position) {
        Range range = symbol.getRange();
        return position.getLine() >= range.getStart().getLine() &&
                position.getLine() <= range.getEnd().getLine();
    }

    private static boolean isMethod(DocumentSymbol symbol) {
        return symbol.getKind() == SymbolKind.Method;
    }

    private static boolean isProperty(DocumentSymbol symbol) {
        return symbol.getKind() == SymbolKind.Property;
    }

    /**
     * Matching is a case-insensitive substring test: the name list ["get"] matches getName and
     * also forget. A null list matches nothing, and an empty list matches every name.
     */
    private static boolean isNameMatch(Optional<List<String>> names, SymbolEligibility symbol) {
        String symbolName = symbol.docSymbol.getName().toLowerCase();
        return names.map(n -> n.isEmpty() || n.stream().anyMatch(symbolName::contains)).orElse(false);
    }
}
