package apex.jorje.lsp.api.tests;

import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/** The {@code test/*} part of the protocol; it offers no requests yet. */
@JsonSegment("test")
public interface TestService {
}
