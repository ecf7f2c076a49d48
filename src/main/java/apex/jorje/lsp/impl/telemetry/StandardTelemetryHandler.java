/*
 * Forwards each telemetry event to the language client as a map of its properties and measures.
 * The event is dropped when no client is connected, or when it is an error event and error
 * telemetry is disabled.
 */
package apex.jorje.lsp.impl.telemetry;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.eclipse.lsp4j.services.LanguageClient;

public class StandardTelemetryHandler implements TelemetryHandler {

    final Provider<ServerSetup> serverSetupProvider;

    @Inject
    public StandardTelemetryHandler(Provider<ServerSetup> serverSetupProvider) {
        this.serverSetupProvider = serverSetupProvider;
    }

    @Override
    public void send(final TelemetryData data) {
        final LanguageClient client = serverSetupProvider.get().getLanguageClient();
        boolean isErrorEnabledToTelemetry = serverSetupProvider.get().isErrorEnabledToTelemetry();
        // An event whose properties carry an "Error" key goes out only when error telemetry is
        // enabled; any other event goes out whenever a client exists.
        if (client != null && (!data.getProperties().containsKey("Error") || isErrorEnabledToTelemetry)) {
            client.telemetryEvent(ImmutableMap.of(
                    "properties", data.getProperties(),
                    "measures", data.getMeasures()
            ));
        }
    }
}
