package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

/** The sfdx project of the workspace, read from its sfdx-project.json. */
public class SfdxProject {

    /** Null when the project has none. */
    public final String namespace;
    /** Never null. */
    public final List<SfdxProjectPOJO.PackageDirectoriesPOJO> packageDirectories;
    private final ServerSetup serverSetup;

    private SfdxProject(SfdxProjectPOJO pojo, ServerSetup serverSetup) {
        this.namespace = pojo.namespace;
        // Gson leaves an absent key null; an empty list lets callers iterate without checks.
        this.packageDirectories = pojo.packageDirectories == null ? List.of() : pojo.packageDirectories;
        this.serverSetup = serverSetup;
    }

    /**
     * Parses the project file's content; an empty content gives a project without package
     * directories.
     *
     * @throws com.google.gson.JsonSyntaxException when the content is not valid JSON
     */
    public static SfdxProject from(String json, ServerSetup serverSetup) {
        final SfdxProjectPOJO pojo = new Gson().fromJson(json, SfdxProjectPOJO.class);
        // Gson gives null for empty content, hence the empty POJO.
        return new SfdxProject(pojo == null ? new SfdxProjectPOJO() : pojo, serverSetup);
    }

    public ServerSetup getServerSetup() {
        return serverSetup;
    }

    /** True when the file lies in one of the package directories (both compared normalized). */
    public boolean isUnderPackageDirectory(Path file) {
        // Both sides are absolute and normalized so that relative and ".." forms compare.
        // Path.startsWith compares whole names, so "force-app2" is not under "force-app".
        final Path normalizedFile = file.toAbsolutePath().normalize();
        return packageDirectories.stream()
                .map(pkg -> pkg.path)
                .filter(Objects::nonNull)
                .map(path -> Paths.get(serverSetup.getRootPath(), path).toAbsolutePath().normalize())
                .anyMatch(normalizedFile::startsWith);
    }
}
