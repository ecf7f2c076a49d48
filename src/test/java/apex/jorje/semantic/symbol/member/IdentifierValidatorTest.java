/*
 * Checks the naming rules for class, field, method and parameter names, and that only a source
 * marked trusted may use double underscores. Each error is reported at the one-based column of the
 * offending name, for example 28 for "count_" after "public class Foo { Integer ".
 */
package apex.jorje.semantic.symbol.member;

import apex.jorje.semantic.common.FullCompileTester;

import org.junit.jupiter.api.Test;

class IdentifierValidatorTest {
    /**
     * A name shaped like a custom object, with a double underscore in both the class name and the
     * field name.
     */
    private static final String OBJECT = "global class My_Object__c { global String Name__c; }";

    @Test
    void memberNamesFollowTheIdentifierRules() {
        // One source breaks four rules, and each break is reported in source order with its own
        // message.
        new FullCompileTester()
                .addSources("public class Foo { Integer count_; Integer when; void my__run(Integer p__x) { } }")
                .assertFailures("line 1:28 Invalid field name, it cannot end with an underscore: count_",
                        "line 1:44 Invalid field name, it is a reserved word: when",
                        "line 1:55 Invalid method name, it cannot contain two consecutive underscores: my__run",
                        "line 1:71 Invalid parameter name, it cannot contain two consecutive underscores: p__x");
    }

    @Test
    void onlyTrustedSourcesMayUseDoubleUnderscores() {
        FullCompileTester tester = new FullCompileTester();
        // A trusted build compiles without errors; the same text added as a plain source fails
        // below, and only the class name is reported, at column 14.
        tester.startSource(OBJECT).setTrusted(true).build().compileAndAssertSuccess();
        tester.addSources(OBJECT)
                .assertFailures("line 1:14 Invalid class name, it cannot contain two consecutive underscores: My_Object__c");
    }
}
