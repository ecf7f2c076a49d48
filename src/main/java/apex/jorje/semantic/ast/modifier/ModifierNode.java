package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The modifiers of a type or field as a node, so that visitors see them. Emitting writes the
 * annotations to the emitter's current annotation target.
 */
public class ModifierNode extends AstNode {
    /**
     * Matched exactly, case included, unlike ModifierGroup.has.
     */
    private static final Set<String> ACCESS = Set.of("private", "protected", "public", "global");
    private static final Set<String> SHARING = Set.of("withsharing", "withoutsharing", "inheritedsharing");

    private final ModifierGroup modifiers;

    public ModifierNode(AstNode parent, ModifierGroup modifiers) {
        super(parent);
        this.modifiers = modifiers;
    }

    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    /**
     * The rules that the group alone decides: no keyword given twice, at most one access modifier
     * and at most one sharing modifier. Which modifiers a declaration allows belongs to it.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        Set<String> seen = new HashSet<>();
        // seen.add is false for a repeat, and distinct reports each repeated keyword once. For
        // "public static public public" there is one error, "Duplicate modifier: public". The
        // filter fills seen as a side effect, and forEach consumes the whole stream, so seen is
        // complete before checkOne runs.
        modifiers.getKeywords().stream().filter(keyword -> !seen.add(keyword)).distinct()
                .forEach(keyword -> scope.getErrors().addIfError(this, "Duplicate modifier: " + keyword));
        checkOne(seen, ACCESS, "access", scope);
        checkOne(seen, SHARING, "sharing", scope);
    }

    private void checkOne(Set<String> keywords, Set<String> kind, String name, ValidationScope scope) {
        // Sorted so the message does not depend on the HashSet's order. For "public private" the
        // message ends "private public". A duplicated keyword counts once here.
        List<String> given = keywords.stream().filter(kind::contains).sorted().toList();
        if (given.size() > 1) {
            scope.getErrors().addIfError(this, "Only one " + name + " modifier is allowed: " + String.join(" ", given));
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitter.getAnnotationVisitor().emit(modifiers);
    }

    @Override
    public String toString() {
        return modifiers.toString();
    }
}
