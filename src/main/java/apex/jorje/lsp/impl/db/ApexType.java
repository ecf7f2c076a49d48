/*
 * An indexed Apex type: its declaring file, its own type id, modifiers and unit type, the ids of
 * its parent, interfaces and enclosing type, and its methods and fields. Name resolution lives on
 * the id side. link points its own id and every alias at this type, and unlink clears only the ids
 * that still point here; ApexResourceFile calls them from addType and delete. ApexTypeId reads the
 * package-visible fields directly to answer parent, interface and enclosing-type queries through
 * its type link.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ApexType implements IApexType, Serializable {
    private final ApexResourceFile file;
    /**
     * Package-visible so ApexTypeId.setType can tell an alias from the type's own id.
     */
    final ApexTypeId typeId;
    private final String modifiers;
    private final String unitType;
    private final boolean sObject;
    /**
     * Read by ApexTypeId.getParent, getInterfaces and getEnclosingType through the id's link; null
     * when the converter had no such type.
     */
    final ApexTypeId parent;
    final List<ApexTypeId> interfaces;
    final ApexTypeId enclosingType;
    final List<ApexMethod> methods = new ArrayList<>();
    private final List<IApexField> fields = new ArrayList<>();
    /**
     * Other names made to resolve to this type (see {@link ApexTypeId#setType}).
     */
    final List<ApexTypeId> aliases = new ArrayList<>();

    /**
     * A type of the file, stored with {@link ApexResourceFile#addType} once its members are added.
     */
    public ApexType(ApexResourceFile file, ApexTypeId typeId, String modifiers, String unitType,
            boolean sObject, ApexTypeId parent, List<ApexTypeId> interfaces, ApexTypeId enclosingType) {
        this.file = file;
        this.typeId = typeId;
        this.modifiers = modifiers;
        this.unitType = unitType;
        this.sObject = sObject;
        this.parent = parent;
        this.interfaces = interfaces;
        this.enclosingType = enclosingType;
    }

    public void addMethod(ApexMethod method) {
        methods.add(method);
    }

    public void addField(ApexField field) {
        fields.add(field);
    }

    /**
     * Makes the type's names resolve to it.
     */
    void link() {
        names().forEach(id -> id.type = this);
    }

    void unlink() {
        // The filter leaves alone any name that a later type has claimed, so unlinking an older
        // type cannot break the newer link.
        names().filter(id -> id.type == this).forEach(id -> id.type = null);
    }

    private Stream<ApexTypeId> names() {
        return Stream.concat(Stream.of(typeId), aliases.stream());
    }

    @Override
    public ApexTypeId getTypeId() {
        return typeId;
    }

    @Override
    public ApexResourceFile getFile() {
        return file;
    }

    @Override
    public String getModifiers() {
        return modifiers;
    }

    @Override
    public String getUnitType() {
        return unitType;
    }

    @Override
    public boolean isSObject() {
        return sObject;
    }

    @Override
    public List<IApexMethod> getMethods() {
        // Both getters return new lists, so the stored members cannot be changed through them.
        return new ArrayList<>(methods);
    }

    @Override
    public List<IApexField> getFields() {
        return new ArrayList<>(fields);
    }
}
