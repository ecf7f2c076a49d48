package apex.jorje.lsp.api.telemetry;

import apex.jorje.lsp.impl.telemetry.TelemetryData;

/** Sends telemetry events out of the server. */
public interface TelemetryHandler {

    /**
     * Sends one event; what reaches the client is up to the implementation.
     */
    void send(TelemetryData data);
}
