/*
 * Checks the order in which a type name is resolved for a field: built-in types first, then
 * classes in the same compile, then types from the symbol provider. A name found nowhere gives an
 * unresolved type, and the compile still succeeds.
 */
package apex.jorje.semantic.symbol.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import apex.jorje.semantic.common.FullCompileTester;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import java.util.List;

import org.junit.jupiter.api.Test;

class SymbolResolverTest {

    @Test
    void builtInsThenSameCompileThenProviderElseUnresolvedWithoutError() {
        FullCompileTester tester = new FullCompileTester();
        TypeInfo ext = provided("Ext");
        // Foo is offered by the provider too, but the compiled Foo must win; only Ext is found
        // through the provider.
        tester.getSymbolProvider().add(provided("Foo")).add(ext);
        // The user class named String must not shadow the built-in, and Missing has no source or
        // provider entry.
        List<CodeUnit> units = tester.addSources("public class String { }", "public class Foo { }",
                "public class User { String s; Foo f; Ext e; Missing m; }").compileAndAssertSuccess().getCodeUnits();
        List<TypeInfo> types = units.get(2).getType().getFields().stream().map(FieldInfo::getType).toList();
        // assertSame checks that the shared built-in instance is returned, not an equal copy.
        assertSame(TypeInfos.STRING, types.get(0));
        assertSame(units.get(1).getType(), types.get(1));
        assertSame(ext, types.get(2));
        assertEquals("Missing", types.get(3).getApexName());
        assertFalse(types.get(3).isResolved());
    }

    private static TypeInfo provided(String name) {
        // A minimal provided type with just an Apex name and a bytecode name.
        return StandardTypeInfoImpl.builder().setApexName(name).setBytecodeName("ext/" + name).build();
    }
}
