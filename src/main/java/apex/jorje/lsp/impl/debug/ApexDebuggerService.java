package apex.jorje.lsp.impl.debug;

import apex.jorje.lsp.api.debug.DebuggerService;

/** The debugger service the server exposes: no requests yet. */
public class ApexDebuggerService implements DebuggerService {
}
