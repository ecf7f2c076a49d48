/*
 * compile makes a CodeUnit for each source file and then runs each CompilerStage in its declared
 * order up to the requested one, calling the matching CodeUnit step on every unit. One
 * SymbolResolver, built on the input's symbol provider, serves all units of a compile. Each
 * finished stage is reported to the input's progress callback. Builder holds the parser settings.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.exception.CompilationException;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Compiles the sources of one input together, so that they see each other's types. Every stage
 * runs over all units before the next one starts.
 */
public final class ApexCompiler {
    private final CompilationInput input;
    private final ParserEngine.Type parserType;
    private final ParserEngine.HiddenTokenBehavior hiddenTokenBehavior;
    /**
     * Empty until compile runs; each call to compile replaces these with new units.
     */
    private List<CodeUnit> codeUnits = List.of();

    private ApexCompiler(Builder builder) {
        this.input = builder.input;
        this.parserType = builder.parserType;
        this.hiddenTokenBehavior = builder.hiddenTokenBehavior;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs the stages up to and including the given one, one code unit per source, in order.
     */
    public List<CodeUnit> compile(CompilerStage stage) {
        // New units each time, so errors and trees from an earlier compile call are dropped.
        codeUnits = input.sourceFiles().stream().map(CodeUnit::new).collect(Collectors.toList());
        // A new resolver for each compile, so types registered by an earlier call are not known.
        SymbolResolver symbols = new SymbolResolver(input.symbolProvider());
        for (CompilerStage current : CompilerStage.values()) {
            // Relies on the enum's declaration order: when VALIDATE is requested, every stage
            // declared after it is skipped.
            if (current.compareTo(stage) > 0) {
                break;
            }
            switch (current) {
                case PARSE -> codeUnits.forEach(unit -> unit.parse(parserType, hiddenTokenBehavior));
                case VALIDATE -> {
                    // All units register before any resolves, so a type declared in one unit can
                    // be found from another; all resolve before any validates.
                    codeUnits.forEach(unit -> unit.register(symbols));
                    codeUnits.forEach(unit -> unit.resolve(symbols));
                    codeUnits.forEach(unit -> unit.validate(symbols, input.queryValidator()));
                }
                case ADDITIONAL_VALIDATE -> {
                    // Null means no additional pass, but the stage is still reported as finished.
                    if (input.additionalPass() != null) {
                        codeUnits.forEach(unit -> unit.runAdditionalPass(input.additionalPass()));
                    }
                }
                // CodeUnit.emit skips any unit that has errors.
                case EMIT -> codeUnits.forEach(CodeUnit::emit);
            }
            // Called once for every stage that ran, in order.
            input.progressCallback().stageFinished(current);
        }
        return codeUnits;
    }

    public List<CodeUnit> getCodeUnits() {
        return codeUnits;
    }

    /**
     * The errors of every code unit, unit by unit.
     */
    public List<CompilationException> getErrors() {
        // Empty before compile, since there are no units yet.
        return codeUnits.stream().flatMap(unit -> unit.getErrors().getAll().stream()).collect(Collectors.toList());
    }

    public static final class Builder {
        private CompilationInput input;
        /**
         * Used unless the caller sets another parser type or hidden token behavior.
         */
        private ParserEngine.Type parserType = ParserEngine.Type.NAMED;
        private ParserEngine.HiddenTokenBehavior hiddenTokenBehavior = ParserEngine.HiddenTokenBehavior.IGNORE;

        public Builder setInput(CompilationInput input) {
            this.input = input;
            return this;
        }

        public Builder setParserType(ParserEngine.Type parserType) {
            this.parserType = parserType;
            return this;
        }

        public Builder setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior hiddenTokenBehavior) {
            this.hiddenTokenBehavior = hiddenTokenBehavior;
            return this;
        }

        /**
         * The server's settings are the only ones (see ValidationSettings), so this changes nothing.
         */
        public Builder setValidationSettings(ValidationSettings validationSettings) {
            return this;
        }

        public ApexCompiler build() {
            return new ApexCompiler(this);
        }
    }
}
