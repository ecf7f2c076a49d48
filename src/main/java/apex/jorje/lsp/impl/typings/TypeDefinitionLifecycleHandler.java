/*
 * Keeps generated type definition files in step with Apex class sources. Edits and saves of open
 * documents send the document through a TypeDefinitionGenerator, and so do created or changed
 * class files reported by the file watcher. A module the generator returns is written by the
 * TypeDefinitionWriter, while an empty result removes any existing definition file. Deleted class
 * files only remove the matching definition file. Watched-file events count only for class files
 * under a package directory of the project, whose description file is read afresh for each such
 * check.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.WorkspaceChangeListener;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.common.collect.Queues;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Queue;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FileEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance serves every document; the two private check methods below lock on it while
 * they read the project file.
 */
@Singleton
public class TypeDefinitionLifecycleHandler implements DocumentLifecycleHandler, WorkspaceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(TypeDefinitionLifecycleHandler.class);

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final TypeDefinitionWriter typeDefinitionWriter;
    private final SfdxProjects sfdxProjects;

    @Inject
    public TypeDefinitionLifecycleHandler(ApexCompilerService compilerService,
                                          ApexDocumentService documentService,
                                          TypeDefinitionWriter typeDefinitionWriter,
                                          SfdxProjects sfdxProjects) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.typeDefinitionWriter = typeDefinitionWriter;
        this.sfdxProjects = sfdxProjects;
    }

    /**
     * Opening a document does nothing here; definitions are regenerated only on change, save or
     * watched-file events.
     */
    @Override
    public void handleDidOpen(DidOpenTextDocumentParams params) {

    }

    @Override
    public void handleDidChange(DidChangeTextDocumentParams params) {
        // A URI the document service does not know gives an empty Optional, and generation then
        // does nothing.
        Optional<Document> document = documentService.retrieve(URI.create(params.getTextDocument().getUri()));
        generateTypeDefinitionsIfApplicable(document);
    }

    @Override
    public void handleDidClose(DidCloseTextDocumentParams params) {

    }

    @Override
    public void handleDidSave(DidSaveTextDocumentParams params) {
        Optional<Document> document = documentService.retrieve(URI.create(params.getTextDocument().getUri()));
        generateTypeDefinitionsIfApplicable(document);
    }

    @Override
    public void didChangeConfiguration(final DidChangeConfigurationParams didChangeConfigurationParams) {

    }

    /**
     * Delete type definitions when an accompanying Apex class is deleted.
     * Creates them (or updates them) when an Apex class is changed/created.
     */
    @Override
    public void didChangeWatchedFiles(final DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
        // Events are first passed through VSCode.standardizeFileEvents, then drained one at a time
        // from this queue until it is empty.
        Queue<FileEvent> fileEvents = Queues.newConcurrentLinkedQueue();
        fileEvents.addAll(VSCode.standardizeFileEvents(didChangeWatchedFilesParams.getChanges()));

        while (!fileEvents.isEmpty()) {
            FileEvent change = fileEvents.remove();
            String uri = change.getUri();
            Path path = Paths.get(URI.create(uri));

            // If it is an apex class file
            if (ApexIndexer.CLS_MATCHER.matches(path)) {
                // Created and Changed share one branch; any other event type falls through the
                // switch untouched.
                switch (change.getType()) {
                    case Created:
                    case Changed: {
                        if (isValidClass(path)) {
                            Optional<Document> document = documentService.retrieve(URI.create(uri));
                            generateTypeDefinitionsIfApplicable(document);
                        }
                        break;
                    }

                    case Deleted: {
                        // Deletion needs only the path, so the document service is not consulted
                        // for a removed file.
                        if (isValidClass(path)) {
                            deleteTypeDefinition(path);
                        }
                        break;
                    }
                }
            }
        }
    }

    private void deleteTypeDefinition(Path path) {
        // The definition name is built from the class file name with its extension stripped, so
        // Foo.cls passes Foo, and it is resolved inside the writer's typings folder.
        String possibleTypeDefinitionFileName =
                TypeDefinitionGenerator.generateTypeDefinitionFileName(
                        Files.getNameWithoutExtension(path.getFileName().toString()));
        Path possibleTypeDefinitionPath = typeDefinitionWriter.getApexTypingsFolder().resolve(possibleTypeDefinitionFileName);
        try {
            // Files.delete throws NoSuchFileException when no definition exists, so a class that
            // never had one only produces a warning; no failure reaches the caller.
            java.nio.file.Files.delete(possibleTypeDefinitionPath);
        } catch (IOException ioe) {
            logger.warn("Could not delete type definition for accompanying Apex class {}",
                    path.getFileName(),
                    ioe);
        }
    }

    /**
     * Builds a new SfdxProject from disk on every call; without a readable project file no path
     * counts as under a package directory.
     */
    private synchronized boolean isUnderPackageDirectory(final Path file) {
        Optional<SfdxProject> sfdxProject = sfdxProjects.constructSfdxProject();
        return sfdxProject.isPresent() && sfdxProject.get().isUnderPackageDirectory(file);
    }

    private synchronized boolean isValidClass(final Path file) {
        return isUnderPackageDirectory(file);
    }

    /**
     * Runs on the calling thread. An absent document is skipped, and when the generator builds no
     * module the document URI is used as the class path to remove a stale definition file.
     */
    private void generateTypeDefinitionsIfApplicable(final Optional<Document> document) {
        document.ifPresent(doc -> {
            TypeDefinitionGenerator generator = new TypeDefinitionGenerator(compilerService, sfdxProjects, doc);
            Optional<TypeDefinitionModule> module = generator.buildModulesIfApplicable();
            if (module.isPresent()) {
                typeDefinitionWriter.writeModule(module.get());
            } else {
                deleteTypeDefinition(Paths.get(doc.getUri()));
            }
        });
    }


}
