package apex.jorje.lsp.api.workspace;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;
import java.util.Optional;

/**
 * The text of the Apex files the server works on. File URIs are compared in the form
 * {@code Path.toUri()} gives.
 */
public interface ApexDocumentService {

    /**
     * The open document of that URI, else the stored one, else the file read from disk; empty when
     * there is none.
     */
    Optional<Document> retrieve(URI uri);

    /** Keeps a trusted source (e.g. of the standard library) in memory, whether or not it is on disk. */
    void store(URI uri, String body, String namespace);

    /** Marks a file as an sObject faux class: its documents are trusted. */
    void addFauxClass(URI uri);

    /** The namespace that the sfdx project gives the file; "" when none or without a project. */
    String retrieveNamespace(URI uri);

    /**
     * Holds the editor's text for the URI. Until close, retrieve returns it ahead of any stored
     * copy or the file on disk. The version is the client's document version.
     */
    void open(URI uri, String text, int version);

    /** Replaces the text of a document, open or not. */
    void change(URI uri, String text, int version);

    /** Forgets the open document; later retrievals read the file again. */
    void close(URI uri);
}
