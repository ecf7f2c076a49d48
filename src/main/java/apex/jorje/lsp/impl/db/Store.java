package apex.jorje.lsp.impl.db;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Everything one index saves: the resource files by name and the type ids by lower-case Apex name
 * (sorted maps, for prefix look-ups).
 */
final class Store implements Serializable {
    final TreeMap<String, ApexResourceFile> files = new TreeMap<>();
    final TreeMap<String, ApexTypeId> typeIds = new TreeMap<>();

    static String key(String apexName) {
        // The root locale keeps lower-casing independent of the default locale, so keys match on
        // every machine.
        return apexName.toLowerCase(Locale.ROOT);
    }

    ApexTypeId typeId(String namespace, String apexName) {
        // The first caller's spelling and namespace are kept. Later calls differing only in case
        // get that same id.
        return typeIds.computeIfAbsent(key(apexName), k -> new ApexTypeId(apexName, namespace));
    }

    /**
     * The links from type ids to types are not saved (they would make the saved graph as deep as
     * the chain of types referring to each other), so they are made again here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Files are linked in key order, so a name claimed in several files ends on the type of
        // the last-sorting file.
        files.values().forEach(file -> file.types().forEach(ApexType::link));
    }
}
