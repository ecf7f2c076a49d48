package apex.jorje.semantic.compiler;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.CompilationUtil;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.ast.visitor.reference.ReferencedType;
import apex.jorje.semantic.ast.visitor.reference.ReferencedTypeCollector;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;

/**
 * One source through a compile: its errors, its node tree (null when it did not parse), its
 * comments and the types it refers to. Only ApexCompiler makes and advances code units.
 */
public final class CodeUnit {
    private final SourceFile sourceFile;
    /**
     * Every stage of this unit adds to this one Errors, including validation and the additional
     * pass through their scopes.
     */
    private final Errors errors = new Errors();
    private CompilationUnit parsed;
    private Compilation node;
    private NavigableMap<Integer, HiddenToken> hiddenTokenMap;
    private List<ReferencedType> references = List.of();

    CodeUnit(SourceFile sourceFile) {
        this.sourceFile = sourceFile;
    }

    public SourceFile getSourceFile() {
        return sourceFile;
    }

    public Errors getErrors() {
        return errors;
    }

    /**
     * The top-level type; null when the source did not parse.
     */
    public TypeInfo getType() {
        return node == null ? null : node.getDefiningType();
    }

    /**
     * Null when the source did not parse.
     */
    public Compilation getNode() {
        return node;
    }

    /**
     * Comments by start index; null when comments were not collected.
     */
    public NavigableMap<Integer, HiddenToken> getHiddenTokenMap() {
        return hiddenTokenMap;
    }

    /**
     * The top-level type's class file; null before emission or when the unit was not emitted.
     */
    public CompilationOutput getOutput() {
        return node == null ? null : node.getOutput();
    }

    /**
     * The types that the unit names, in declarations and bodies, that ReferencedTypeVisitor keeps;
     * empty before validation.
     */
    public List<ReferencedType> getReferences() {
        return references;
    }

    void parse(ParserEngine.Type type, ParserEngine.HiddenTokenBehavior behavior) {
        ParserEngine.Result result = ParserEngine.parse(type, behavior, sourceFile.getBody());
        // Kept even when the parse produced no unit.
        hiddenTokenMap = result.hiddenTokenMap;
        // Parser errors are recorded, and a node may still be built below, so a unit can have both
        // a node and errors.
        result.errors.forEach(errors::add);
        if (result.unit != null) {
            parsed = result.unit;
            // Every later stage checks node for null, so a unit that did not parse is skipped from
            // here on.
            node = CompilationUtil.create(errors, sourceFile, null, parsed);
        }
    }

    /**
     * Makes the unit's classes, interfaces and enums, inner ones included, known to the resolver.
     */
    void register(SymbolResolver symbols) {
        if (node == null) {
            return;
        }
        node.traverse(new AstVisitor<NoopScope>() {
            @Override
            public boolean visit(UserClass node, NoopScope scope) {
                symbols.add(node.getDefiningType());
                // Classes return true so their nested types register too. Returning false for
                // interfaces and enums means nothing nested in them is visited.
                return true;
            }

            @Override
            public boolean visit(UserInterface node, NoopScope scope) {
                symbols.add(node.getDefiningType());
                // Nothing nested in an interface is visited.
                return false;
            }

            @Override
            public boolean visit(UserEnum node, NoopScope scope) {
                symbols.add(node.getDefiningType());
                return false;
            }
        }, NoopScope.get());
    }

    /**
     * Once every unit registered: resolves the declared parents, interfaces and member types, and
     * the names in bodies, and keeps the referenced types.
     */
    void resolve(SymbolResolver symbols) {
        if (node == null) {
            return;
        }
        ReferencedTypeCollector collector = new ReferencedTypeCollector(symbols);
        // Declarations are resolved through the tree first. Then the names that the parser
        // collected are resolved, all with the top-level type as the referencing type.
        node.traverse(new Resolver(collector), NoopScope.get());
        parsed.references.forEach(ref -> collector.resolve(node.getDefiningType(), ref));
        // Replaces the empty list that the unit starts with.
        references = collector.getReferencedTypes();
    }

    void validate(SymbolResolver symbols, QueryValidator queryValidator) {
        if (node == null) {
            return;
        }
        node.validate(symbols, new ValidationScope(errors));
        for (Identifier query : parsed.queries) {
            // The validator's message is passed to addIfError with the query's own location.
            errors.addIfError(node, query.getLoc(), queryValidator.validate(query.getValue()));
        }
    }

    void runAdditionalPass(AstVisitor<AdditionalPassScope> visitor) {
        if (node != null) {
            // A new scope for each unit, over the unit's own errors.
            node.traverse(visitor, new AdditionalPassScope(errors));
        }
    }

    /**
     * Only a unit without errors is emitted.
     */
    void emit() {
        // Errors from the additional pass share this Errors, so they also stop emission.
        if (errors.isEmpty()) {
            node.emit(new Emitter(this));
        }
    }

    /**
     * Resolves every declaration in the tree. Fields and properties resolve in traversal order and
     * are then put back in declaration order.
     */
    private static final class Resolver extends AstVisitor<NoopScope> {
        /**
         * Enums, triggers and anonymous classes fall to defaultVisit, so this visitor resolves
         * nothing inside them.
         */
        private final ReferencedTypeCollector references;

        private Resolver(ReferencedTypeCollector references) {
            this.references = references;
        }

        @Override
        public boolean visit(UserClass node, NoopScope scope) {
            node.resolveHierarchy(references);
            // True so the class's members and nested types are visited.
            return true;
        }

        @Override
        public void visitEnd(UserClass node, NoopScope scope) {
            // Runs after every member of the class has resolved. Each nested class sorts its own
            // type's fields before the outer class does.
            node.getDefiningType().getFields().sort(Comparator.comparingInt(field -> field.getLoc().getStartIndex()));
        }

        @Override
        public boolean visit(UserInterface node, NoopScope scope) {
            node.resolveHierarchy(references);
            return true;
        }

        @Override
        public boolean visit(Field node, NoopScope scope) {
            node.resolve(references);
            // False, so the field resolves itself and its contents are not traversed.
            return false;
        }

        @Override
        public boolean visit(Property node, NoopScope scope) {
            node.resolve(references);
            return false;
        }

        @Override
        public boolean visit(Method node, NoopScope scope) {
            // False, so the body is not traversed. The method resolves itself.
            node.resolve(references);
            return false;
        }
    }
}
