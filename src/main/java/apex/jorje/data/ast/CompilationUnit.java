package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import java.util.List;

/**
 * What one source parses to: a top-level type, a trigger or an anonymous block.
 */
public abstract class CompilationUnit {
    /**
     * Every type named inside method, initializer, trigger and anonymous bodies and field
     * initializers, generic arguments included, each with where it is named.
     */
    public final List<TypeRef> references;
    /** Each SOQL or SOSL literal: the text between {@code [} and {@code ]}, trimmed; loc is the literal. */
    public final List<Identifier> queries;

    /**
     * The constructor is private, so the five nested units are the only kinds.
     */
    private CompilationUnit(List<TypeRef> references, List<Identifier> queries) {
        // Both lists are copied and never null. A unit with no references or queries has empty
        // lists.
        this.references = List.copyOf(references);
        this.queries = List.copyOf(queries);
    }

    /**
     * The unit of each kind holds the declaration of that kind. Only the anonymous block has no
     * declaration, just a span.
     */
    public static final class ClassDeclUnit extends CompilationUnit {
        public final ClassDecl body;

        public ClassDeclUnit(List<TypeRef> references, List<Identifier> queries, ClassDecl body) {
            super(references, queries);
            this.body = body;
        }
    }

    public static final class InterfaceDeclUnit extends CompilationUnit {
        public final InterfaceDecl body;

        public InterfaceDeclUnit(List<TypeRef> references, List<Identifier> queries, InterfaceDecl body) {
            super(references, queries);
            this.body = body;
        }
    }

    public static final class EnumDeclUnit extends CompilationUnit {
        public final EnumDecl body;

        public EnumDeclUnit(List<TypeRef> references, List<Identifier> queries, EnumDecl body) {
            super(references, queries);
            this.body = body;
        }
    }

    /**
     * A trigger keeps only its name, so its body contributes only through references and queries.
     */
    public static final class TriggerDeclUnit extends CompilationUnit {
        public final TriggerDecl body;

        public TriggerDeclUnit(List<TypeRef> references, List<Identifier> queries, TriggerDecl body) {
            super(references, queries);
            this.body = body;
        }
    }

    /** A run of statements; {@code loc} spans the whole source. */
    public static final class AnonymousBlockUnit extends CompilationUnit {
        /**
         * Spans the whole source text, from index 0 to the text length.
         */
        public final Location loc;

        public AnonymousBlockUnit(List<TypeRef> references, List<Identifier> queries, Location loc) {
            super(references, queries);
            this.loc = loc;
        }
    }
}
