/*
 * Resolves a URI to a Document: first the documents the client has open, then those added through
 * store, and finally the file read from disk. Map keys always pass through VSCode.standardizeUri,
 * so differently written forms of one URI share an entry. A new document takes its namespace and
 * trust flag from a stored document when there is one; otherwise it uses the sfdx project's
 * namespace and membership in the faux class set.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the open and stored documents in memory and reads every other file from disk. */
@Singleton
public class StandardApexDocumentService implements ApexDocumentService {

    private static final Logger logger = LoggerFactory.getLogger(StandardApexDocumentService.class);

    private final SfdxProjects sfdxProjects;
    private final Map<URI, Document> openDocuments = new ConcurrentHashMap<>();
    private final Map<URI, Document> storedDocuments = new ConcurrentHashMap<>();
    private final Set<URI> fauxClasses = ConcurrentHashMap.newKeySet();

    @Inject
    public StandardApexDocumentService(SfdxProjects sfdxProjects) {
        this.sfdxProjects = sfdxProjects;
    }

    @Override
    public Optional<Document> retrieve(URI uri) {
        final URI key = VSCode.standardizeUri(uri);
        // An open document wins over a stored one, so after close the stored copy becomes visible
        // again.
        final Document document = openDocuments.getOrDefault(key, storedDocuments.get(key));
        // Disk reads are not cached: each retrieve of a URI that is neither open nor stored reads
        // the file again.
        return document != null ? Optional.of(document) : read(key);
    }

    private Optional<Document> read(URI uri) {
        // Other schemes, directories and missing files give empty instead of throwing; because of
        // short-circuiting, Paths.get runs only for file URIs.
        if (!"file".equals(uri.getScheme()) || !Files.isRegularFile(Paths.get(uri))) {
            return Optional.empty();
        }
        try {
            final String text = new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8);
            return Optional.of(newDocument(uri, text, 0));
        } catch (IOException ioe) {
            logger.error("Unable to read {}", uri, ioe);
            return Optional.empty();
        }
    }

    @Override
    public void store(URI uri, String body, String namespace) {
        final URI key = VSCode.standardizeUri(uri);
        // Stored documents are always trusted and keep the namespace they are given.
        storedDocuments.put(key, new StandardDocument(key, body, 0, namespace, true));
    }

    @Override
    public void addFauxClass(URI uri) {
        // Only documents created after this call see the flag; an already open document keeps its
        // old value until its next change.
        fauxClasses.add(VSCode.standardizeUri(uri));
    }

    @Override
    public String retrieveNamespace(URI uri) {
        if (!"file".equals(uri.getScheme())) {
            // Non-file URIs get an empty namespace, as does a file when no sfdx project can be
            // built.
            return "";
        }
        final Path file = Paths.get(uri);
        return sfdxProjects.constructSfdxProject()
                .map(project -> sfdxProjects.getNamespaceForFile(file, project))
                .orElse("");
    }

    @Override
    public void open(URI uri, String text, int version) {
        // Opening simply replaces the entry, the same as a change.
        change(uri, text, version);
    }

    @Override
    public void change(URI uri, String text, int version) {
        final URI key = VSCode.standardizeUri(uri);
        openDocuments.put(key, newDocument(key, text, version));
    }

    @Override
    public void close(URI uri) {
        // Only the open copy is removed; a stored document with the same URI remains.
        openDocuments.remove(VSCode.standardizeUri(uri));
    }

    /** A stored source keeps its namespace and trust when it is opened or changed. */
    private Document newDocument(URI uri, String text, int version) {
        final Document stored = storedDocuments.get(uri);
        // For example, a source stored with namespace "ns" and later opened at version 3 becomes a
        // trusted document with namespace "ns", whatever the sfdx project says.
        return stored != null
                ? new StandardDocument(uri, text, version, stored.getNamespace(), true)
                : new StandardDocument(uri, text, version, retrieveNamespace(uri), fauxClasses.contains(uri));
    }
}
