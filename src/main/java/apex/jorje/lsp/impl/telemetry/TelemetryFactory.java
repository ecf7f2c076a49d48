package apex.jorje.lsp.impl.telemetry;

import apex.jorje.lsp.api.telemetry.TelemetryHandler;

import com.google.inject.Inject;

/**
 * Holds the telemetry handler that services read in their constructors. The module registers it
 * by static injection ({@code requestStaticInjection(TelemetryFactory.class)}), which Guice runs
 * before it builds any service. Until then the handler is null.
 */
public final class TelemetryFactory {

    /**
     * Volatile, so a handler set on the injecting thread is visible to services built on other
     * threads.
     */
    private static volatile TelemetryHandler telemetryHandler;

    private TelemetryFactory() {
    }

    public static TelemetryHandler getTelemetryHandler() {
        // Callers that run before injection get null.
        return telemetryHandler;
    }

    @Inject
    public static void setTelemetryHandler(TelemetryHandler handler) {
        telemetryHandler = handler;
    }
}
