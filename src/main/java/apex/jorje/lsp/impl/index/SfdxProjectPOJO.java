package apex.jorje.lsp.impl.index;

import java.util.List;

/** The parts of sfdx-project.json that the server reads, as Gson fills them. */
public class SfdxProjectPOJO {

    /**
     * Field names must equal the JSON keys, since Gson matches them by name.
     */
    public String namespace;
    public List<PackageDirectoriesPOJO> packageDirectories;

    public static class PackageDirectoriesPOJO {
        /** Relative to the workspace root. */
        public String path;
    }
}
