package apex.jorje.lsp.api.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;

import java.util.List;

/**
 * Compiles Apex for the language server, up to the additional pass, with comments collected.
 * Type names resolve across the project's files.
 */
public interface ApexCompilerService {

    /**
     * Compiles one document up to the additional pass, with comments collected.
     */
    CodeUnit compile(Document document);

    /**
     * Runs the visitor as the additional pass over the document's tree.
     */
    CodeUnit compile(Document document, AstVisitor<AdditionalPassScope> visitor);

    /**
     * Compiles the files together, so that they resolve each other's types.
     */
    List<CodeUnit> compile(List<SourceFile> sourceFiles);

    /**
     * Keeps the unit's types resolvable while the indexer's start-up batch is inserted.
     */
    void cacheCodeUnitForIndexerStartup(CodeUnit codeUnit);

    /**
     * Call this once the start-up batch is inserted, so that its types resolve from the index
     * again.
     */
    void clearIndexerStartupCache();

    /**
     * Forgets every resolved type, so that names resolve from the index again.
     */
    void clearCache();
}
