package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * A type name known to the index, e.g. {@code Outer.Inner} or {@code List<Foo>}. It exists before
 * (and without) its type: a parent named before its file is indexed links up once it is. The
 * parent, interfaces and enclosing type are the indexed type's, so ask for them only while it is.
 */
public interface IApexTypeId {

    String getApexName();

    /**
     * The namespace the id was created with, {@code ""} when none.
     */
    String getNamespace();

    /**
     * The indexed type of this name, or null while none is indexed.
     */
    IApexType getType();

    /**
     * Makes this name resolve to the given type, e.g. {@code Database} to {@code System.Database}.
     */
    void setType(IApexType type);

    /**
     * Null when the type has no parent.
     */
    IApexTypeId getParent();

    List<IApexTypeId> getInterfaces();

    /**
     * Null for a top-level type.
     */
    IApexTypeId getEnclosingType();
}
