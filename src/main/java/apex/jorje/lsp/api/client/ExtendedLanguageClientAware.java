package apex.jorje.lsp.api.client;

/** Implemented by whatever needs the remote client once the launcher has created it. */
public interface ExtendedLanguageClientAware {

    /**
     * Called once the launcher has created the remote client proxy.
     */
    void connect(ExtendedLanguageClient client);
}
