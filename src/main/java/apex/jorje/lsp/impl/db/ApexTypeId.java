/*
 * A type name within one index, created once per lower-cased name by the Store and shared by all
 * files, plus a transient link to the type that currently declares it. The parent, interface and
 * enclosing-type getters read through that link, so they require the id to be linked (getType not
 * null).
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ApexTypeId implements IApexTypeId, Serializable {
    private final String apexName;
    private final String namespace;
    /**
     * Not saved: {@link Store} links it again on load.
     */
    transient ApexType type;

    ApexTypeId(String apexName, String namespace) {
        this.apexName = apexName;
        this.namespace = namespace;
    }

    @Override
    public String getApexName() {
        return apexName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public ApexType getType() {
        return type;
    }

    @Override
    public void setType(IApexType type) {
        // An id other than the type's own is recorded as an alias, so the type's link and unlink
        // also cover it; calling this twice with the same type records the alias twice.
        this.type = (ApexType) type;
        if (this.type.typeId != this) {
            this.type.aliases.add(this);
        }
    }

    @Override
    public ApexTypeId getParent() {
        return type.parent;
    }

    @Override
    public List<IApexTypeId> getInterfaces() {
        return new ArrayList<>(type.interfaces);
    }

    @Override
    public ApexTypeId getEnclosingType() {
        return type.enclosingType;
    }
}
