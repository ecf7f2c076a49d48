/*
 * An immutable, serializable field or property entry of the index, exposing its record components
 * through the IApexField getters. Record equality makes two entries with equal components equal,
 * unlike ApexMethod.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.api.db.interfaces.IApexField;

import java.io.Serializable;

/**
 * A field or property; {@code memberType} is {@code field} or {@code property}.
 */
public record ApexField(String fieldName, String modifiers, ApexTypeId type, String memberType)
        implements IApexField, Serializable {

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getModifiers() {
        return modifiers;
    }

    @Override
    public ApexTypeId getType() {
        return type;
    }

    @Override
    public String getMemberType() {
        return memberType;
    }
}
