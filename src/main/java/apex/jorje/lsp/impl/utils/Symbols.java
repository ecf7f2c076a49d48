/*
 * Builds an LSP DocumentSymbol for a field, property, method or type node, picking its name, kind
 * and detail from the node's runtime class. Both ranges start from the one-line range of the
 * node's location, and isGenerated separates compiler-made methods by their missing location.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Singleton;

import java.net.URI;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolKind;

/**
 * Makes the document symbol of a declaration. Its range and selection range are the declared
 * name's; callers that know the body widen the range.
 */
@Singleton
public class Symbols {

    public DocumentSymbol from(URI uri, AstNode node) {
        DocumentSymbol symbol = new DocumentSymbol();
        // The same Range object is set as both range and selection range, so replacing the range
        // with setRange leaves the selection alone, while changing this object would change both.
        Range range = Locations.Ranges.onOneLine(node.getLoc());
        symbol.setRange(range);
        symbol.setSelectionRange(range);
        if (node instanceof Field || node instanceof Property) {
            // Field and Property both expose a FieldInfo, so they share one branch; only the kind
            // splits on the node class, and the detail is the field's Apex type name.
            FieldInfo field = node instanceof Field ? ((Field) node).getFieldInfo() : ((Property) node).getFieldInfo();
            symbol.setName(field.getName());
            symbol.setKind(node instanceof Field ? SymbolKind.Field : SymbolKind.Property);
            symbol.setDetail(field.getType().getApexName());
        } else if (node instanceof Method) {
            MethodInfo method = ((Method) node).getMethodInfo();
            // A constructor is named after its defining type's simple name rather than its
            // MethodInfo name; a constructor of "Outer.Inner" is named "Inner".
            symbol.setName(method.isConstructor() ? simpleName(method.getDefiningType()) : method.getName());
            symbol.setKind(method.isConstructor() ? SymbolKind.Constructor : SymbolKind.Method);
            // Parameters (Integer a, String b) with return type Boolean give "(Integer a, String
            // b) : Boolean"; a constructor with no parameters gives "()".
            symbol.setDetail(method.getParameters().stream()
                    .map(p -> p.getType().getApexName() + " " + p.getName())
                    .collect(Collectors.joining(", ", "(", ")"))
                    + (method.isConstructor() ? "" : " : " + method.getReturnType().getApexName()));
        } else {
            // Any other node is treated as a type, so an AnonymousClass or any node outside these
            // checks gets kind Class.
            symbol.setName(simpleName(node.getDefiningType()));
            symbol.setKind(node instanceof UserInterface ? SymbolKind.Interface
                    : node instanceof UserEnum ? SymbolKind.Enum
                    : node instanceof UserTrigger ? SymbolKind.Event : SymbolKind.Class);
        }
        return symbol;
    }

    /**
     * Methods that the compiler made rather than the source declared have no location.
     */
    public boolean isGenerated(Method method) {
        return method.getMethodInfo().getLoc() == null;
    }

    private static String simpleName(TypeInfo type) {
        String name = type.getApexName();
        // With no dot, lastIndexOf returns -1 and the +1 keeps the whole name; "a.b.C" gives "C".
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
