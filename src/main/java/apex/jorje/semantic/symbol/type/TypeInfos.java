/*
 * Creates the built-in types once, as static constants, and indexes them by lower-cased Apex name
 * for get. Scalars become StandardTypeInfoImpl, and List, Set and Map become GenericTypeInfo with
 * unresolved placeholder parameters. All of them are global and resolved, with the default empty
 * namespace. Enum and System.Label are built through scalar too, but they belong to
 * InternalTypeInfos and are not in this index.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo.UnitType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The built-in types that user code names directly. List, Set and Map are the unreified generic
 * forms; GenericTypeInfoUtil.reify gives List&lt;Foo&gt;.
 */
public final class TypeInfos {
    public static final TypeInfo OBJECT = scalar("Object", "java/lang/Object", BasicType.OBJECT);
    public static final TypeInfo BLOB = scalar("Blob", "apex/Blob", BasicType.PRIMITIVE);
    /**
     * Currency and Decimal share the BigDecimal class-file name but stay distinct types by Apex
     * name.
     */
    public static final TypeInfo CURRENCY = scalar("Currency", "java/math/BigDecimal", BasicType.PRIMITIVE);
    public static final TypeInfo ID = scalar("Id", "apex/Id", BasicType.PRIMITIVE);
    /**
     * Uses the lower-case name void, unlike the other constants; get finds it under any case.
     */
    public static final TypeInfo VOID = scalar("void", "void", BasicType.VOID);
    public static final TypeInfo DECIMAL = scalar("Decimal", "java/math/BigDecimal", BasicType.PRIMITIVE);
    public static final TypeInfo DOUBLE = scalar("Double", "java/lang/Double", BasicType.PRIMITIVE);
    public static final TypeInfo LONG = scalar("Long", "java/lang/Long", BasicType.PRIMITIVE);
    public static final TypeInfo INTEGER = scalar("Integer", "java/lang/Integer", BasicType.PRIMITIVE);
    public static final TypeInfo BOOLEAN = scalar("Boolean", "java/lang/Boolean", BasicType.PRIMITIVE);
    public static final TypeInfo STRING = scalar("String", "java/lang/String", BasicType.PRIMITIVE);
    public static final TypeInfo DATE_TIME = scalar("Datetime", "apex/Datetime", BasicType.PRIMITIVE);
    public static final TypeInfo DATE = scalar("Date", "apex/Date", BasicType.PRIMITIVE);
    /**
     * The Apex name is just List, not List<T>; the parameter T exists only in the type arguments.
     */
    public static final TypeInfo LIST = generic("List", "java/util/List", BasicType.LIST, "T");
    public static final TypeInfo SET = generic("Set", "java/util/Set", BasicType.SET, "T");
    public static final TypeInfo MAP = generic("Map", "java/util/Map", BasicType.MAP, "K", "V");
    public static final TypeInfo EXCEPTION = scalar("Exception", "java/lang/Exception", BasicType.APEX_OBJECT);
    /**
     * Built directly rather than through scalar because it must be an SObjectTypeInfo; otherwise
     * the setters match those in scalar.
     */
    public static final TypeInfo SOBJECT = SObjectTypeInfo.builder()
            .setApexName("SObject").setBytecodeName("apex/SObject").setBasicType(BasicType.SOBJECT)
            .setModifiers(ModifierGroup.of("global")).build();

    /**
     * Must follow every constant, because static fields initialise in order. Collectors.toMap
     * throws on a duplicate key, so two constants whose names differ only by case would fail class
     * initialisation.
     */
    private static final Map<String, TypeInfo> BY_NAME = Stream.of(OBJECT, BLOB, CURRENCY, ID, VOID, DECIMAL,
                    DOUBLE, LONG, INTEGER, BOOLEAN, STRING, DATE_TIME, DATE, LIST, SET, MAP, EXCEPTION, SOBJECT)
            .collect(Collectors.toMap(t -> t.getApexName().toLowerCase(), Function.identity()));

    private TypeInfos() {
    }

    /**
     * The built-in type with this name, ignoring case, or null.
     */
    public static TypeInfo get(String name) {
        // E.g. get("DATETIME") returns DATE_TIME, and get("Enum") returns null here.
        return BY_NAME.get(name.toLowerCase());
    }

    static TypeInfo scalar(String name, String bytecodeName, BasicType basicType) {
        return StandardTypeInfoImpl.builder()
                .setApexName(name)
                .setBytecodeName(bytecodeName)
                .setBasicType(basicType)
                .setModifiers(ModifierGroup.of("global"))
                .build();
    }

    /**
     * Each parameter becomes a new unresolved placeholder type, e.g. Map gets K and V; its
     * bytecode name falls back to its Apex name.
     */
    private static TypeInfo generic(String name, String bytecodeName, BasicType basicType, String... parameters) {
        return GenericTypeInfo.builder()
                .setApexName(name)
                .setBytecodeName(bytecodeName)
                .setBasicType(basicType)
                .setModifiers(ModifierGroup.of("global"))
                .setTypeArguments(Stream.of(parameters)
                        .map(p -> StandardTypeInfoImpl.builder().setApexName(p).setResolved(false).build())
                        .collect(Collectors.toList()))
                .build();
    }
}
