package apex.jorje.lsp.impl.telemetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One telemetry event: string properties and numeric measures. A later value for a key replaces
 * the earlier one. Errors go under the property "Error", which the handler only sends when errors
 * are enabled for telemetry.
 */
public class TelemetryData {

    private static final String ERROR = "Error";
    private static final String EXECUTION_TIME = "executionTime";

    /**
     * Concurrent maps let several threads add to one event.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    /**
     * A null Number or a null key throws here, because ConcurrentHashMap rejects nulls.
     */
    private final Map<String, Number> measures = new ConcurrentHashMap<>();

    /** The name tells where the event comes from; only properties and measures are sent. */
    public TelemetryData(String name) {
    }

    /** A null value is kept as the string "null". */
    public void add(String key, String value) {
        properties.put(key, String.valueOf(value));
    }

    public void add(String key, Number value) {
        measures.put(key, value);
    }

    public void add(Exception e) {
        // Both error methods write the same key, so only the last error is kept.
        add(ERROR, e.toString());
    }

    public void addError(String title, Throwable t) {
        add(ERROR, title + ": " + t);
    }

    public void addExecutionTime(long millis) {
        // Stored as a measure, in milliseconds.
        add(EXECUTION_TIME, millis);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, Number> getMeasures() {
        return measures;
    }
}
