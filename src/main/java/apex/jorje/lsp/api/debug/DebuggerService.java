package apex.jorje.lsp.api.debug;

import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/** The {@code debugger/*} part of the protocol; it offers no requests yet. */
@JsonSegment("debugger")
public interface DebuggerService {
}
