/*
 * Holds one method of a stored type: its name, modifiers string, annotations, return type id,
 * parameters and whether it is a constructor. It is serialized with the index.
 * ApexIndex.getTestMethods uses isTest to pick test methods across every file.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexParameter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Equal only to itself, so that lists of the stored methods can be intersected.
 */
public final class ApexMethod implements IApexMethod, Serializable {
    /**
     * A non-transient field, so serializing a method also writes its defining type.
     */
    private final ApexType definingType;
    private final String methodName;
    private final String modifiers;
    private final List<String> annotations;
    private final ApexTypeId returnType;
    private final List<IApexParameter> parameters;
    private final boolean constructor;

    public ApexMethod(ApexType definingType, String methodName, String modifiers, List<String> annotations,
            ApexTypeId returnType, List<IApexParameter> parameters, boolean constructor) {
        this.definingType = definingType;
        this.methodName = methodName;
        this.modifiers = modifiers;
        this.annotations = annotations;
        this.returnType = returnType;
        this.parameters = parameters;
        this.constructor = constructor;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getModifiers() {
        return modifiers;
    }

    @Override
    public ApexTypeId getReturnType() {
        return returnType;
    }

    @Override
    public List<IApexParameter> getParameters() {
        return parameters;
    }

    @Override
    public ApexType getDefiningType() {
        return definingType;
    }

    @Override
    public boolean isConstructor() {
        return constructor;
    }

    /**
     * Declared {@code testMethod} or annotated {@code @IsTest}.
     */
    boolean isTest() {
        // The modifier check splits on single spaces and matches lower-case "testmethod" exactly,
        // while the annotation check ignores case; for example, "public static testmethod" passes,
        // and so does an annotation spelled "isTest".
        return Arrays.asList(modifiers.split(" ")).contains("testmethod")
                || annotations.stream().anyMatch("IsTest"::equalsIgnoreCase);
    }
}
