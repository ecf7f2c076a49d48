/*
 * Builds the Apex typings folder path under the workspace root and writes one
 * TypeDefinitionModule's text there as a UTF-8 file named after its class. The root path is read
 * from ServerSetup on each call, so the folder follows the current setup.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes type definition files into the workspace's Apex typings folder. */
@Singleton
public class TypeDefinitionWriter {

    private static final Logger logger = LoggerFactory.getLogger(TypeDefinitionWriter.class);

    /**
     * A Provider, so ServerSetup is fetched each time the folder is computed instead of once at
     * construction.
     */
    private final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public TypeDefinitionWriter(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    /** {@code <workspace root>/.sfdx/typings/lwc/apex}. */
    public Path getApexTypingsFolder() {
        return Paths.get(serverSetupProvider.get().getRootPath(),
                Configuration.SFDX_STORAGE_LOCATION,
                Configuration.TYPINGS_STORAGE_LOCATION,
                Configuration.TYPINGS_FOR_LWC_STORAGE_LOCATION,
                Configuration.TYPINGS_FOR_APEX_STORAGE_LOCATION);
    }

    /** Creates the folder if needed and (over)writes {@code <Class>.d.ts}; failures are logged. */
    public void writeModule(TypeDefinitionModule module) {
        // The file name comes from the module's class name; for example, class Foo gives
        // .../apex/Foo.d.ts.
        Path file = getApexTypingsFolder()
                .resolve(TypeDefinitionGenerator.generateTypeDefinitionFileName(module.getClassName()));
        try {
            // createDirectories also creates missing parent folders and does nothing when the
            // folder already exists.
            Files.createDirectories(file.getParent());
            // With default options, writeString creates the file or truncates it, so any earlier
            // content for the class is replaced.
            Files.writeString(file, module.getText(), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            logger.error("Could not write type definition {}", file, ioe);
        }
    }
}
