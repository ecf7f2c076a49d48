/*
 * Creates and deletes the workspace's Apex type definition files as a batch. Generation keeps only
 * the .cls URIs, fetches each document from ApexDocumentService and lets a TypeDefinitionGenerator
 * decide whether the class yields a module. Each module goes to TypeDefinitionWriter. Removal
 * lists the same folder the writer writes to.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Generates and removes the type definitions of the workspace's Apex classes in bulk. */
@Singleton
public class Typings {

    private static final Logger logger = LoggerFactory.getLogger(Typings.class);

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final SfdxProjects sfdxProjects;
    private final TypeDefinitionWriter typeDefinitionWriter;

    @Inject
    public Typings(ApexCompilerService compilerService,
                   ApexDocumentService documentService,
                   SfdxProjects sfdxProjects,
                   TypeDefinitionWriter typeDefinitionWriter) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.sfdxProjects = sfdxProjects;
        this.typeDefinitionWriter = typeDefinitionWriter;
    }

    /** Deletes every type definition file in the typings folder; a missing folder is fine. */
    public void removeTypeDefinitionFiles() {
        Path folder = typeDefinitionWriter.getApexTypingsFolder();
        // Without this check, newDirectoryStream would throw on a missing folder and a warning
        // would be logged.
        if (!Files.isDirectory(folder)) {
            return;
        }
        // The glob comes from the same name function the writer uses ("*" gives *.d.ts), so only
        // type definition files are deleted.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder,
                TypeDefinitionGenerator.generateTypeDefinitionFileName("*"))) {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ioe) {
            // An IOException ends the loop, so files after the one that failed are left in place.
            logger.warn("Could not remove type definitions from {}", folder, ioe);
        }
    }

    /**
     * Writes the type definitions of each applicable class among the URIs (grouped by namespace);
     * other files, and classes outside the package directories, are skipped.
     */
    public void generateTypeDefinitions(Map<String, Set<URI>> urisByNamespace) {
        // The namespace keys are not used; the generator reads the namespace from the sfdx
        // project.
        urisByNamespace.values().stream()
                .flatMap(Collection::stream)
                .filter(uri -> ApexIndexer.CLS_MATCHER.matches(Paths.get(uri)))
                .forEach(uri -> documentService.retrieve(uri)
                        .flatMap(document -> new TypeDefinitionGenerator(compilerService, sfdxProjects, document)
                                .buildModulesIfApplicable())
                        .ifPresent(typeDefinitionWriter::writeModule));
    }
}
