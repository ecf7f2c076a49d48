/*
 * Compiles Apex with the jorje ApexCompiler against a shared CachingSymbolProvider, up to the
 * ADDITIONAL_VALIDATE stage. The document overloads turn a Document into a SourceFile and return
 * the first code unit of the result. The list overloads compile the given source files as they
 * are. The cache methods act on the same provider that every compile reads through, so clearing it
 * reaches later compiles.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class StandardApexCompilerService implements ApexCompilerService {
    /**
     * One instance is put into every CompilationInput and is also the target of the cache methods
     * below.
     */
    private final CachingSymbolProvider symbolProvider;

    @Inject
    public StandardApexCompilerService(CachingSymbolProvider symbolProvider) {
        this.symbolProvider = symbolProvider;
    }

    @Override
    public CodeUnit compile(Document document) {
        return compile(document, null);
    }

    @Override
    public CodeUnit compile(Document document, AstVisitor<AdditionalPassScope> visitor) {
        // The document URI becomes the known name, and the trust flag sets both trusted and
        // file-based, so a trusted document is always compiled as file-based as well.
        SourceFile source = SourceFile.builder()
                .setBody(document.getText())
                .setKnownName(document.getUri().toString())
                .setNamespace(Namespaces.create(document.getNamespace()))
                .setTrusted(document.isTrusted())
                .setFileBased(document.isTrusted())
                .build();
        // The list holds only this document's source, so the first returned code unit is taken as
        // its result.
        return compile(List.of(source), visitor).get(0);
    }

    @Override
    public List<CodeUnit> compile(List<SourceFile> sourceFiles) {
        return compile(sourceFiles, null);
    }

    private List<CodeUnit> compile(List<SourceFile> sourceFiles, AstVisitor<AdditionalPassScope> visitor) {
        // No query is checked against an org here, and every member is accessible.
        CompilationInput input = new CompilationInput(sourceFiles, symbolProvider, new AccessEvaluator() { },
                query -> null, visitor, NoopCompilerProgressCallback.get());
        // Uses the named parser and the server compile validation settings, and collects comments
        // as hidden tokens instead of dropping them.
        return ApexCompiler.builder()
                .setInput(input)
                .setParserType(ParserEngine.Type.NAMED)
                .setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.COLLECT_COMMENTS)
                .setValidationSettings(ValidationSettings.getServerCompileSettings())
                .build()
                .compile(CompilerStage.ADDITIONAL_VALIDATE);
    }

    @Override
    public void cacheCodeUnitForIndexerStartup(CodeUnit codeUnit) {
        // Hands the unit to the provider's indexer startup cache, which clearIndexerStartupCache
        // empties.
        symbolProvider.cacheForIndexerStartup(codeUnit);
    }

    @Override
    public void clearIndexerStartupCache() {
        symbolProvider.clearIndexerStartupCache();
    }

    @Override
    public void clearCache() {
        // Invalidates every entry in the shared provider, so the next compile resolves its types
        // through the provider again.
        symbolProvider.invalidateAll();
    }
}
