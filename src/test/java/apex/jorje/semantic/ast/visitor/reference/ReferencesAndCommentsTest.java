/*
 * Checks what a compiled unit records beyond its type: the places where user classes are
 * referenced, and, when the parser is told to collect them, every comment as a hidden token keyed
 * by its source offset.
 */
package apex.jorje.semantic.ast.visitor.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.parser.impl.HiddenTokens;
import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.parser.ParserEngine;

import java.util.List;
import java.util.NavigableMap;

import org.junit.jupiter.api.Test;

class ReferencesAndCommentsTest {

    @Test
    void keepsOnlyUserClassesWhereTheyAreNamed() {
        // References Foo twice, once directly and once as a List type argument, next to a built-in
        // type and an unresolved one.
        String bar = "public class Bar { Foo f; List<Foo> l; String s; Unknown u; }";
        List<CodeUnit> units = new FullCompileTester().addSources("public class Foo { }", bar)
                .compileAndAssertSuccess(CompilerStage.VALIDATE).getCodeUnits();
        List<ReferencedType> references = units.get(1).getReferences();
        // Only the two Foo offsets remain, so the type argument counts while String and Unknown
        // leave no entry.
        assertEquals(List.of(bar.indexOf("Foo"), bar.lastIndexOf("Foo")),
                references.stream().map(r -> r.loc().getStartIndex()).toList());
        // Each reference points to the TypeInfo instance compiled from Foo, not to a copy.
        assertTrue(references.stream().allMatch(r -> r.type() == units.get(0).getType()));
    }

    @Test
    void collectsEachCommentAsAHiddenToken() {
        String source = "/** The class. */\n"
                + "public class Foo {\n"
                + "    /** The field. */\n"
                + "    public Integer count;\n"
                + "    // not a doc comment\n"
                + "    /** The property. */\n"
                + "    @AuraEnabled\n"
                + "    public String name { get; set; }\n"
                + "    /* The method. */\n"
                + "    public void run() { }\n"
                + "}";
        // Comment collection is off unless asked for, so the hidden token map would otherwise have
        // no comments.
        CodeUnit unit = new FullCompileTester().setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior.COLLECT_COMMENTS)
                .addSources(source).compileAndAssertSuccess(CompilerStage.VALIDATE).getCodeUnits().get(0);
        NavigableMap<Integer, HiddenToken> comments = unit.getHiddenTokenMap();
        // Five comments: three doc comments, one line comment and one block comment; the
        // annotation does not stop the property's comment being kept.
        assertEquals(5, comments.size());
        // The map is keyed by the comment's start offset in the source, so indexOf finds the line
        // comment's entry.
        assertTrue(comments.get(source.indexOf("// not")) instanceof HiddenTokens.InlineComment);
    }
}
