package apex.jorje.lsp.impl.tests;

import apex.jorje.lsp.api.tests.TestService;

/** The test service the server exposes: no requests yet. */
public class ApexTestService implements TestService {
}
