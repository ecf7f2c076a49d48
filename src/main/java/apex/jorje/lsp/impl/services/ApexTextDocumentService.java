/*
 * Implements the protocol's text document side for Apex. Sync notifications write the text and
 * version into the shared ApexDocumentService, keyed by the URI parsed from the request. Feature
 * requests call ApexLanguageFeatures synchronously on the calling thread and return the answer in
 * an already completed future. Because the store is written before the handlers run, a handler
 * that reads the document gets the new text.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Document sync: each notification updates the document service first, then reaches every
 * lifecycle handler.
 */
@Singleton
public class ApexTextDocumentService implements TextDocumentService {

    /**
     * Store of document text and version by URI; didSave also reads the stored version back from
     * it.
     */
    private final ApexDocumentService documentService;
    /**
     * Injected as a set, so this class sets no order among the handlers; an exception from one
     * handler stops the handlers after it.
     */
    private final Set<DocumentLifecycleHandler> lifecycleHandlers;
    /**
     * Computes the answers to every feature request; this class only converts URIs and wraps
     * results.
     */
    private final ApexLanguageFeatures features;

    @Inject
    public ApexTextDocumentService(ApexDocumentService documentService,
                                   Set<DocumentLifecycleHandler> lifecycleHandlers,
                                   ApexLanguageFeatures features) {
        this.documentService = documentService;
        this.lifecycleHandlers = lifecycleHandlers;
        this.features = features;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        // URI.create throws IllegalArgumentException on a malformed URI string, and then neither
        // the store nor the handlers see the open.
        documentService.open(
                URI.create(params.getTextDocument().getUri()),
                params.getTextDocument().getText(),
                params.getTextDocument().getVersion());
        lifecycleHandlers.forEach(handler -> handler.handleDidOpen(params));
    }

    /** The server asks for full sync, so the last change holds the whole text. */
    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        final List<TextDocumentContentChangeEvent> changes = params.getContentChanges();
        // Kept boxed because the client may leave the version out; a missing version is stored as
        // 0.
        final Integer version = params.getTextDocument().getVersion();
        // Only the last change event's text is stored. An empty change list makes the index -1, so
        // get throws and the handlers are not reached.
        documentService.change(
                URI.create(params.getTextDocument().getUri()),
                changes.get(changes.size() - 1).getText(),
                version != null ? version : 0);
        lifecycleHandlers.forEach(handler -> handler.handleDidChange(params));
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        documentService.close(URI.create(params.getTextDocument().getUri()));
        lifecycleHandlers.forEach(handler -> handler.handleDidClose(params));
    }

    /** A save that carries the text replaces the document's text and keeps its version. */
    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        // Clients send text on save only when includeText is set; without it the stored text stays
        // as it is and only the handlers run.
        if (params.getText() != null) {
            final URI uri = URI.create(params.getTextDocument().getUri());
            // A URI that is not in the store passes version 0, so saving an unknown file with text
            // stores it at version 0.
            final int version = documentService.retrieve(uri).map(Document::getVersion).orElse(0);
            documentService.change(uri, params.getText(), version);
        }
        lifecycleHandlers.forEach(handler -> handler.handleDidSave(params));
    }

    /**
     * Answered on the message thread, so it sees every earlier sync notification.
     */
    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
            DocumentSymbolParams params) {
        // Each DocumentSymbol is wrapped as the right side of Either, so the reply uses the
        // hierarchical symbol form and never flat SymbolInformation.
        return CompletableFuture.completedFuture(features.documentSymbols(URI.create(params.getTextDocument().getUri()))
                .stream()
                .map(Either::<SymbolInformation, DocumentSymbol>forRight)
                .collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        // Completions go out as a plain item list (the left side), which the protocol reads as a
        // complete, not incomplete, result.
        return CompletableFuture.completedFuture(Either.forLeft(features.completion(params)));
    }

    @Override
    public CompletableFuture<Hover> hover(HoverParams params) {
        return CompletableFuture.completedFuture(features.hover(params));
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
            DefinitionParams params) {
        // Definitions are answered as plain Locations, never as LocationLinks.
        return CompletableFuture.completedFuture(Either.forLeft(features.definition(params)));
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
        return CompletableFuture.completedFuture(features.references(params));
    }

    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
        return CompletableFuture.completedFuture(features.rename(params));
    }

    /** The server has no actions and publishes no diagnostics to fix, so none are offered. */
    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        return CompletableFuture.completedFuture(List.of());
    }

    /** No lenses are defined. */
    @Override
    public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
        return CompletableFuture.completedFuture(List.of());
    }
}
