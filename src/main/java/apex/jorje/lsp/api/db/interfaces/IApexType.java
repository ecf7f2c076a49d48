package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * An indexed type. Its parent, interfaces and enclosing type are reached through its type id.
 */
public interface IApexType {

    IApexTypeId getTypeId();

    IApexResourceFile getFile();

    /**
     * Keywords separated by one space, e.g. {@code public withsharing}.
     */
    String getModifiers();

    /**
     * {@code class}, {@code interface}, {@code enum} or {@code trigger} (built-in types have others).
     */
    String getUnitType();

    /**
     * Whether the type is an sObject faux class.
     */
    boolean isSObject();

    /**
     * A new list on every call, so that callers may change it.
     */
    List<IApexMethod> getMethods();

    /**
     * Fields and properties, in a new list on every call.
     */
    List<IApexField> getFields();
}
