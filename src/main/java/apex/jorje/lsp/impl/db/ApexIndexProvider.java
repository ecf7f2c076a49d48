/*
 * Gives each workspace root one ApexIndex, created on the first get() for that root and then
 * cached in a concurrent map.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One index per workspace root (from {@code initialize}), kept as long as the injector.
 */
@Singleton
public class ApexIndexProvider implements Provider<IApexIndex> {
    private final Provider<ServerSetup> serverSetupProvider;
    private final Map<Path, ApexIndex> indexes = new ConcurrentHashMap<>();

    @Inject
    public ApexIndexProvider(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    @Override
    public IApexIndex get() {
        // Made absolute and normalized, so that two spellings of one folder share one index.
        Path root = Paths.get(serverSetupProvider.get().getRootPath()).toAbsolutePath().normalize();
        // computeIfAbsent runs the constructor, which loads the DB file, once per root even when
        // callers race.
        return indexes.computeIfAbsent(root, ApexIndex::new);
    }
}
