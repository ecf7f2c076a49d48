package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.TypeInfo.BasicType;

/**
 * Built-in types that user code does not declare but the compiler knows.
 */
public final class InternalTypeInfos {
    /**
     * Built like the built-ins through TypeInfos.scalar, but kept out of TypeInfos.get;
     * SymbolResolver asks here only after it.
     */
    public static final TypeInfo ENUM = TypeInfos.scalar("Enum", "java/lang/Enum", BasicType.APEX_OBJECT);
    public static final TypeInfo SYSTEM_LABEL = TypeInfos.scalar("System.Label", "apex/System$Label", BasicType.APEX_OBJECT);

    private InternalTypeInfos() {
    }

    /**
     * Matches the full or the simple name, ignoring case; null when neither matches.
     */
    public static TypeInfo get(String name) {
        for (TypeInfo type : new TypeInfo[] {ENUM, SYSTEM_LABEL}) {
            String apexName = type.getApexName();
            // The simple-name test matches any dotted tail: Label and label both find
            // System.Label. Enum has no dot, so only the full name matches it.
            if (apexName.equalsIgnoreCase(name) || apexName.toLowerCase().endsWith("." + name.toLowerCase())) {
                return type;
            }
        }
        return null;
    }
}
