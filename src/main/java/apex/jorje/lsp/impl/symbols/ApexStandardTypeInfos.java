package apex.jorje.lsp.impl.symbols;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Built-in types that only the index knows; {@link #APEX_OBJECT} is the implicit parent of every
 * class.
 */
public final class ApexStandardTypeInfos {
    /**
     * Each constant is built once and shared as the same instance.
     */
    public static final TypeInfo APEX_OBJECT = builtIn("System.ApexObject");
    public static final TypeInfo APEX_EXCEPTION = builtIn("System.ApexException");

    private ApexStandardTypeInfos() {
    }

    /**
     * Only the name and the global modifier are set, so the type has no members of its own.
     */
    private static TypeInfo builtIn(String apexName) {
        return StandardTypeInfoImpl.builder()
                .setApexName(apexName)
                .setModifiers(ModifierGroup.of("global"))
                .build();
    }
}
