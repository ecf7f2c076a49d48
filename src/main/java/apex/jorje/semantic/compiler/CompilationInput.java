package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.CompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.symbol.resolver.SymbolProvider;

import java.util.List;

/**
 * What one compile works on: the sources, where other types come from, how queries are checked,
 * and the visitor of the additional pass (null for none).
 */
public record CompilationInput(
        List<SourceFile> sourceFiles,
        SymbolProvider symbolProvider,
        AccessEvaluator accessEvaluator,
        QueryValidator queryValidator,
        AstVisitor<AdditionalPassScope> additionalPass,
        CompilerProgressCallback progressCallback) {
}
