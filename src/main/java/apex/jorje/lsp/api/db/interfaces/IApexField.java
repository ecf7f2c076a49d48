package apex.jorje.lsp.api.db.interfaces;

/**
 * An indexed field or property.
 */
public interface IApexField {

    String getFieldName();

    String getModifiers();

    /**
     * The field's type id; an IApexTypeId may exist before any type is indexed for it.
     */
    IApexTypeId getType();

    /**
     * {@code field} or {@code property}.
     */
    String getMemberType();
}
