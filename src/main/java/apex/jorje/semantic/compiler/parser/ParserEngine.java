package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Location;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.parser.impl.HiddenTokens;
import apex.jorje.services.exception.CompilationException;

import io.github.apexdevtools.apexparser.ApexLexer;
import io.github.apexdevtools.apexparser.ApexParser;
import io.github.apexdevtools.apexparser.CaseInsensitiveInputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Parses a source with apex-parser and turns the tree into a {@link CompilationUnit}. Only the
 * first syntax error is reported: later ones mostly follow from it.
 */
public final class ParserEngine {
    public enum Type { NAMED, ANONYMOUS }

    public enum HiddenTokenBehavior { IGNORE, COLLECT_COMMENTS }

    private ParserEngine() {
    }

    /**
     * NAMED parses one top-level class, interface or enum, or a trigger when the body starts with
     * {@code trigger}; ANONYMOUS parses a run of statements.
     */
    public static Result parse(Type type, HiddenTokenBehavior behavior, String body) {
        FirstError error = new FirstError();
        ApexLexer lexer = new ApexLexer(new CaseInsensitiveInputStream(utf16(body)));
        // Removing the default console listeners sends errors to FirstError only.
        lexer.removeErrorListeners();
        lexer.addErrorListener(error);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ApexParser parser = new ApexParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(error);

        ParserRuleContext tree;
        if (type == Type.ANONYMOUS) {
            // The root holds the statements as its children, so AstBuilder walks them as one tree.
            tree = new ParserRuleContext();
            // Stops at the first error. The tree is not converted after one, so parsing further
            // gains nothing.
            while (error.errors.isEmpty() && tokens.LA(1) != Token.EOF) {
                tree.addAnyChild(parser.statement());
            }
        } else {
            // The stream is case-insensitive, so "TRIGGER" also starts a trigger.
            tree = tokens.LA(1) == ApexLexer.TRIGGER ? parser.triggerUnit() : parser.compilationUnit();
        }
        // The parser may stop before EOF. Filling lexes the rest, so comments after that point
        // still reach the comment map.
        tokens.fill();
        // A tree with errors may lack nodes, so it is converted only when there are none.
        CompilationUnit unit = !error.errors.isEmpty() ? null
                : type == Type.ANONYMOUS ? AstBuilder.anonymous(tree, new Location(1, 1, 0, body.length()))
                : AstBuilder.named(tree);
        return new Result(unit, behavior == HiddenTokenBehavior.IGNORE ? null : comments(tokens.getTokens()),
                error.errors);
    }

    /** A char stream indexed by UTF-16 unit, as Java strings and editors count, not by code point. */
    @SuppressWarnings("deprecation")
    private static CharStream utf16(String body) {
        // CharStreams would count by code point. Here an emoji counts as 2, so locations match
        // String indexes.
        return new ANTLRInputStream(body);
    }

    private static NavigableMap<Integer, HiddenToken> comments(List<Token> tokens) {
        // Ordered by start index. A comment is keyed by its first char.
        NavigableMap<Integer, HiddenToken> map = new TreeMap<>();
        for (Token t : tokens) {
            if (t.getType() == ApexLexer.COMMENT || t.getType() == ApexLexer.DOC_COMMENT) {
                map.put(t.getStartIndex(), new HiddenTokens.BlockComment(t.getText(), AstBuilder.loc(t)));
            } else if (t.getType() == ApexLexer.LINE_COMMENT) {
                map.put(t.getStartIndex(), new HiddenTokens.InlineComment(t.getText(), AstBuilder.loc(t)));
            }
        }
        return map;
    }

    /** Keeps the first lexer or parser error as a CompilationException. */
    private static final class FirstError extends BaseErrorListener {
        private final List<CompilationException> errors = new ArrayList<>(1);

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                int charPositionInLine, String msg, RecognitionException e) {
            if (!errors.isEmpty()) {
                return;
            }
            // A lexer error has no token to report, so only parser errors take this branch.
            if (offendingSymbol instanceof Token token) {
                errors.add(new CompilationException(AstBuilder.loc(token), token.getType() == Token.EOF
                        ? "Unexpected end of file." : "Unexpected token '" + token.getText() + "'."));
            } else {
                // The lexer matched no token: the text runs from the token start to the failing
                // char, cut at the end of its line (an unclosed string runs on).
                Lexer lexer = (Lexer) recognizer;
                int start = lexer._tokenStartCharIndex;
                // The text runs from the token start to the current char, inclusive. For example,
                // an unclosed 'abc followed by more lines gives 'abc.
                String text = lexer.getInputStream().getText(Interval.of(start, lexer.getInputStream().index()))
                        .lines().findFirst().orElse("");
                errors.add(new CompilationException(
                        new Location(line, charPositionInLine + 1, start, start + text.length()),
                        "Unexpected token '" + text + "'."));
            }
        }
    }

    public static final class Result {
        /** Null when there are syntax errors. */
        public final CompilationUnit unit;
        /** Comments by start index; null with {@link HiddenTokenBehavior#IGNORE}. */
        public final NavigableMap<Integer, HiddenToken> hiddenTokenMap;
        public final List<CompilationException> errors;

        private Result(CompilationUnit unit, NavigableMap<Integer, HiddenToken> hiddenTokenMap,
                List<CompilationException> errors) {
            this.unit = unit;
            this.hiddenTokenMap = hiddenTokenMap;
            // Holds at most one error, and the copy cannot be changed.
            this.errors = List.copyOf(errors);
        }
    }
}
