/*
 * Test helper that gathers source files and compiler settings through chained setters, then builds
 * and runs a compiler and asserts on the errors it reports. Sources accumulate in one list that
 * buildCompiler clears after compiling, so the same tester can be reused for a new set of sources.
 * assertFailuresAndReturnUnits builds its compiler directly and leaves the list intact. The
 * defaults are the named parser, ignored hidden tokens, server compile settings, a no-op query
 * validator and no additional pass. The success assertions can also pass each code unit's bytes to
 * a bytecode verifier. TestSourceFile lets a test configure one source and then add it to the
 * enclosing tester.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.matchers.ErrorMatchers;
import apex.jorje.services.Version;
import apex.jorje.services.exception.CompilationException;
import apex.jorje.tools.bytecodeVerifier.AsmBytecodeVerifier;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class FullCompileTester {
    /**
     * Holds every source added since the last buildCompiler, which clears it.
     */
    private final List<SourceFile> sources = new ArrayList<>();
    private final TestSymbolProvider symbolProvider;
    private final TestAccessEvaluator accessEvaluator;

    /**
     * These fields are not final because the setters below replace them.
     */
    private QueryValidator queryValidator;
    private AstVisitor<AdditionalPassScope> additionalPass;
    /**
     * Starts as the named parser; after setAnonymous, buildApexCompiler accepts exactly one
     * source.
     */
    private ParserEngine.Type parserType = ParserEngine.Type.NAMED;
    private ParserEngine.HiddenTokenBehavior hiddenTokenBehavior;
    private ValidationSettings validationSettings;

    private AsmBytecodeVerifier verifier;

    public FullCompileTester() {
        this.symbolProvider = new TestSymbolProvider();
        this.accessEvaluator = new TestAccessEvaluator();
        this.queryValidator = new TestQueryValidators.Noop();
        this.additionalPass = null;
        this.hiddenTokenBehavior = ParserEngine.HiddenTokenBehavior.IGNORE;
        this.validationSettings = ValidationSettings.getServerCompileSettings();
        this.verifier = new AsmBytecodeVerifier();
    }

    public FullCompileTester setAnonymous() {
        this.parserType = ParserEngine.Type.ANONYMOUS;
        return this;
    }

    public FullCompileTester setAdditionalPass(AstVisitor<AdditionalPassScope> additionalPass) {
        this.additionalPass = additionalPass;
        return this;
    }

    /**
     * Only the Error validator type is accepted here, and it replaces the Noop default.
     */
    public FullCompileTester setQueryValidator(TestQueryValidators.Error queryValidator) {
        this.queryValidator = queryValidator;
        return this;
    }

    public FullCompileTester setValidationSettings(ValidationSettings validationSettings) {
        this.validationSettings = validationSettings;
        return this;
    }

    public FullCompileTester setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior hiddenTokenBehavior) {
        this.hiddenTokenBehavior = hiddenTokenBehavior;
        return this;
    }

    public TestAccessEvaluator getAccessEvaluator() {
        return this.accessEvaluator;
    }

    public TestSymbolProvider getSymbolProvider() {
        return this.symbolProvider;
    }

    /**
     * Nothing is added yet; the source joins this tester only when build() is called on the
     * returned object.
     */
    public TestSourceFile startSource(String code) {
        return new TestSourceFile(code);
    }

    public FullCompileTester addSources(String code) {
        this.sources.add(SourceFile.builder().setBody(code).build());
        return this;
    }

    public FullCompileTester addSourceFiles(SourceFile code) {
        this.sources.add(code);
        return this;
    }

    public FullCompileTester addSourceFiles(SourceFile... codes) {
        // The varargs form delegates to the List overload, which adds all the files without an
        // emptiness check.
        return this.addSourceFiles(MoreLists.asImmutableList(codes));
    }

    public FullCompileTester addSourceFiles(List<SourceFile> codes) {
        this.sources.addAll(codes);
        return this;
    }

    /**
     * Delegates to the List overload below, whose assertion rejects an empty array.
     */
    public FullCompileTester addSources(String... codes) {
        this.addSources(MoreLists.asImmutableList(codes));
        return this;
    }

    public FullCompileTester addSources(List<String> codes) {
        // The assertion is checked only when assertions are enabled; with them off, an empty list
        // adds nothing.
        assert !codes.isEmpty() : "sources was empty and if you want to test something should be non empty";
        this.sources.addAll(codes.stream()
                .map(code -> SourceFile.builder().setBody(code).build())
                .collect(Collectors.toList()));
        return this;
    }

    /*
     * EXPECTATIONS
     */

    public void assertSuccess() {
        this.compileAndAssertSuccess();
    }

    public ApexCompiler assertFailures(String failure) {
        return this.assertFailures(ImmutableList.of(failure));
    }

    public ApexCompiler assertFailures(String... failures) {
        return this.assertFailures(MoreLists.asImmutableList(failures));
    }

    /**
     * Two checks run in turn: the error list must be non-empty, and then it must satisfy
     * containsErrors for the expected messages. The compiler is returned so the test can inspect
     * it further.
     */
    public ApexCompiler assertFailures(List<String> failures) {
        ApexCompiler compiler = this.buildCompiler(CompilerStage.EMIT);
        MatcherAssert.assertThat("compile should NOT have been successful",
                compiler.getErrors(),
                Matchers.not(Matchers.empty()));
        MatcherAssert.assertThat(compiler.getErrors(), ErrorMatchers.containsErrors(failures));
        return compiler;
    }
    
    /**
     * buildApexCompiler is called directly here, so the sources are not cleared, and the code
     * units returned by compile are handed back instead of the compiler.
     */
    public List<CodeUnit> assertFailuresAndReturnUnits(List<String> failures) {
        final ApexCompiler compiler = this.buildApexCompiler();
        final List<CodeUnit> codeUnits = compiler.compile(CompilerStage.EMIT);
        MatcherAssert.assertThat("compile should NOT have been successful",
                compiler.getErrors(),
                Matchers.not(Matchers.empty()));
        MatcherAssert.assertThat(compiler.getErrors(), ErrorMatchers.containsErrors(failures));
        return codeUnits;
    }

    /**
     * Matchers.contains requires one matcher per error, in the same order, so an extra or
     * reordered error fails this check.
     */
    @SafeVarargs
    public final void assertFailures(Matcher<CompilationException>... failures) {
        ApexCompiler compiler = this.buildCompiler(CompilerStage.EMIT);
        MatcherAssert.assertThat("compile should NOT have been successful",
                compiler.getErrors(),
                Matchers.not(Matchers.empty()));
        MatcherAssert.assertThat(compiler.getErrors(), Matchers.contains(failures));
    }

    public void assertExceptions(CompilationException... failures) {
        this.assertExceptions(MoreLists.asImmutableList(failures));
    }

    /**
     * Matchers.is compares the whole error list to the expected list for equality.
     */
    private void assertExceptions(List<CompilationException> failures) {
        ApexCompiler compiler = this.buildCompiler(CompilerStage.EMIT);
        MatcherAssert.assertThat(compiler.getErrors(), Matchers.is(failures));
    }

    /**
     * Compiles through EMIT and verifies the bytecode.
     */
    public ApexCompiler compileAndAssertSuccess() {
        return this.compileAndAssertSuccess(CompilerStage.EMIT, true);
    }

    public ApexCompiler compileAndAssertSuccessNoBytecodeVerification() {
        return this.compileAndAssertSuccess(CompilerStage.EMIT, false);
    }

    /**
     * Compiling to an explicit stage skips bytecode verification.
     */
    public ApexCompiler compileAndAssertSuccess(CompilerStage stage) {
        return this.compileAndAssertSuccess(stage, false);
    }

    public ApexCompiler compileAndAssertSuccess(CompilerStage stage, boolean shouldVerify) {
        ApexCompiler compiler = this.buildCompiler(stage);
        MatcherAssert.assertThat("compile should have been successful",
                compiler.getErrors(),
                Matchers.empty());

        if (shouldVerify) {
            // Each unit's output bytes go to the verifier, which is only reached when shouldVerify
            // is true.
            for (CodeUnit unit : compiler.getCodeUnits()) {
                verifier.verify(unit.getOutput().getBytes());
            }
        }
        return compiler;
    }

    private ApexCompiler buildCompiler(CompilerStage stage) {
        ApexCompiler compiler = this.buildApexCompiler();
        compiler.compile(stage);
        // The sources are cleared only after compile has run, so the next assertion starts from an
        // empty list.
        this.sources.clear();
        return compiler;
    }

    private ApexCompiler buildApexCompiler() {
        // Example: with the anonymous parser and two sources the first assertion fails, and with
        // no sources the second one does.
        assert this.parserType == ParserEngine.Type.NAMED || this.sources.size() == 1 : "only one anonymous source is allowed";
        assert !this.sources.isEmpty() : "sources was empty and if you want to test something should be non empty";
        // The input captures the current list and settings; additionalPass is null unless
        // setAdditionalPass was called.
        CompilationInput input = new CompilationInput(
                sources,
                symbolProvider,
                accessEvaluator,
                queryValidator,
                additionalPass,
                NoopCompilerProgressCallback.get());
        return ApexCompiler.builder()
                .setInput(input)
                .setParserType(this.parserType)
                .setHiddenTokenBehavior(this.hiddenTokenBehavior)
                .setValidationSettings(this.validationSettings)
                .build();
    }

    /**
     * This is an inner class so that build() can add to the enclosing tester's source list.
     */
    public class TestSourceFile {
        private final SourceFile.Builder builder;

        private TestSourceFile(String body) {
            this.builder = SourceFile.builder().setBody(body);
        }

        public TestSourceFile setVersion(Version version) {
            this.builder.setVersion(version);
            return this;
        }

        public TestSourceFile setTrusted(boolean isTrusted) {
            this.builder.setTrusted(isTrusted);
            return this;
        }

        public TestSourceFile setFileBased(boolean isFileBased) {
            this.builder.setFileBased(isFileBased);
            return this;
        }

        public TestSourceFile setNamespace(Namespace namespace) {
            this.builder.setNamespace(namespace);
            return this;
        }

        public TestSourceFile setAllPackageId(String allPackageId) {
            this.builder.setAllPackageId(allPackageId);
            return this;
        }

        /**
         * Builds the configured source, appends it to the enclosing tester, and returns that
         * tester so chaining can go on.
         */
        public FullCompileTester build() {
            FullCompileTester.this.sources.add(this.builder.build());
            return FullCompileTester.this;
        }
    }
}
