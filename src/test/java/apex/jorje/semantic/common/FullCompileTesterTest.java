/*
 * Exercises the compile helper on its own: a multi-unit compile covering each kind of unit, a
 * syntax error, anonymous code, and handing a query to a pluggable query validator.
 */
package apex.jorje.semantic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FullCompileTesterTest {

    @Test
    void compilesAndVerifiesEveryKindOfUnit() {
        // Units come back in the order given, so index 0 is Foo and index 3 is the enum; the
        // trigger uses Foo from another unit.
        List<CodeUnit> units = new FullCompileTester().addSources(
                "public class Foo extends Base { public Integer count; public String name { get; set; }\n"
                        + "public Foo() { } public String greet(Integer n) { return 'hi'; } static { }\n"
                        + "public class Inner { void run() { } } }",
                "public virtual class Base { }",
                "public interface Shape { Integer area(); }",
                "public enum Color { RED, GREEN }",
                "trigger Audit on Account (before insert) { Foo f = new Foo(); }")
                .compileAndAssertSuccess()
                .getCodeUnits();
        TypeInfo foo = units.get(0).getType();
        assertEquals("Base", foo.getParentType().getApexName());
        // A property is listed with the fields, after the plain field.
        assertEquals(List.of("count", "name"), names(foo.getFields()));
        // The constructor becomes <init> and the static block <clinit>; Inner's run belongs to
        // Inner, not Foo.
        assertEquals(List.of("<init>", "greet", "<clinit>"), names(foo.getMethods()));
        // Enum values are listed as the enum's fields, in declaration order.
        assertEquals(List.of("RED", "GREEN"), names(units.get(3).getType().getFields()));
    }

    @Test
    void reportsSyntaxErrors() {
        // Column 28 is the closing brace, where a name was expected after "Integer".
        new FullCompileTester().addSources("public class Foo { Integer }").assertFailures("line 1:28 Unexpected token '}'.");
    }

    @Test
    void compilesAnonymousCode() {
        new FullCompileTester().setAnonymous().addSources("Integer i = 1; System.debug(i);").compileAndAssertSuccess();
    }

    @Test
    void handsQueriesToTheQueryValidator() {
        new FullCompileTester()
                .setQueryValidator(new TestQueryValidators.Error())
                .addSources("public class Q { void m() { List<Account> a = [ SELECT Id FROM Account ]; } }")
                .assertFailures("line 1:47 " + TestQueryValidators.Error.message("SELECT Id FROM Account"));
    }

    private static List<String> names(List<? extends Member> members) {
        return members.stream().map(Member::getName).collect(Collectors.toList());
    }
}
