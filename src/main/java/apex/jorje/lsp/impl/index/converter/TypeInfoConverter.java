/*
 * Builds index entities from a compiled TypeInfo and stores them under one resource file. addType
 * creates the ApexType, adds a method for each MethodInfo and a field for each FieldInfo, and only
 * then calls file.addType, which links the type's name. Each referenced type becomes a type id
 * through the file's store, created when the name is new. A type named before its own file is
 * converted therefore resolves once that file is converted.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexParameter;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.impl.db.ApexField;
import apex.jorje.lsp.impl.db.ApexMethod;
import apex.jorje.lsp.impl.db.ApexParameter;
import apex.jorje.lsp.impl.db.ApexResourceFile;
import apex.jorje.lsp.impl.db.ApexType;
import apex.jorje.lsp.impl.db.ApexTypeId;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.lsp.impl.utils.Predicates;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Turns compiler types into index entities under one resource file.
 */
public class TypeInfoConverter {
    /**
     * Cast from the interface, because type ids are created through the concrete file's store.
     */
    private final ApexResourceFile file;

    public TypeInfoConverter(IApexResourceFile file) {
        this.file = (ApexResourceFile) file;
    }

    /**
     * Stores the type with its methods, fields and properties, and makes its name resolve to it.
     * Types it names (parent, interfaces, member types) are linked by name.
     */
    public IApexType addType(TypeInfo typeInfo) {
        // The unit type is the enum name lower-cased; parentOf compares it with "class".
        String unitType = typeInfo.getUnitType().name().toLowerCase(Locale.ROOT);
        // The sObject flag comes from matching the file's name with the predicate, not from the
        // TypeInfo.
        ApexType type = new ApexType(file, id(typeInfo), typeInfo.getModifiers().toString(), unitType,
                Predicates.SOBJECTS_PREDICATE.test(file.getFilename()),
                id(parentOf(typeInfo, unitType)),
                typeInfo.getInterfaces().stream().map(this::id).collect(Collectors.toList()),
                id(typeInfo.getEnclosingType()));
        for (MethodInfo method : typeInfo.getMethods()) {
            List<IApexParameter> parameters = method.getParameters().stream()
                    .map(parameter -> new ApexParameter(parameter.getName(), id(parameter.getType())))
                    .collect(Collectors.toList());
            // Annotations are kept only as their type's Apex name.
            List<String> annotations = method.getModifiers().getAnnotations().stream()
                    .map(annotation -> annotation.getType().getApexName())
                    .collect(Collectors.toList());
            type.addMethod(new ApexMethod(type, method.getName(), method.getModifiers().toString(), annotations,
                    id(method.getReturnType()), parameters, method.isConstructor()));
        }
        for (FieldInfo field : typeInfo.getFields()) {
            // The member type is lower-cased; ApexLanguageFeatures.members compares it with
            // "property" to choose the completion kind.
            type.addField(new ApexField(field.getName(), field.getModifiers().toString(), id(field.getType()),
                    field.getMemberType().name().toLowerCase(Locale.ROOT)));
        }
        // Added after all members, so the type's name resolves only once it is complete.
        file.addType(type);
        return type;
    }

    /**
     * A class without an extends clause, other than the implicit parent itself, gets that parent, a
     * built-in type that the prelude indexes.
     */
    private static TypeInfo parentOf(TypeInfo type, String unitType) {
        TypeInfo apexObject = ApexStandardTypeInfos.APEX_OBJECT;
        // The name check ignores case, so the implicit parent itself gets a null parent rather
        // than itself; interfaces, enums and classes with an extends clause keep getParentType.
        boolean implicit = type.getParentType() == null && unitType.equals("class")
                && !type.getApexName().equalsIgnoreCase(apexObject.getApexName());
        return implicit ? apexObject : type.getParentType();
    }

    private ApexTypeId id(TypeInfo type) {
        // Null in gives null out, so a missing parent, enclosing type or return type is stored as
        // null.
        return type == null ? null : file.typeId(type.getNamespace().getGlobal(), type.getApexName());
    }
}
