/*
 * Checks that a modifier list rejects a repeated modifier, two access modifiers and two sharing
 * modifiers. Each error is reported at the type name's one-based column, for example 21 for "A"
 * after "public public class ". The clashing modifiers are listed in the order the message prints
 * them, which is not their source order.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.common.FullCompileTester;

import org.junit.jupiter.api.Test;

class ModifierNodeTest {

    @Test
    void validateReportsRepeatedAccessAndSharingModifiers() {
        new FullCompileTester().addSources("public public class A { }")
                .assertFailures("line 1:21 Duplicate modifier: public");
        new FullCompileTester().addSources("public private interface B { }")
                .assertFailures("line 1:26 Only one access modifier is allowed: private public");
        new FullCompileTester().addSources("public with sharing without sharing class C { }")
                .assertFailures("line 1:43 Only one sharing modifier is allowed: withoutsharing withsharing");
    }
}
