package apex.jorje.lsp.impl.debug;

/** Debugging switches, read from system properties. */
public final class DebugOptions {

    public static final String TRACE_PROTOCOL_PARAM = "apex-lsp.traceProtocol";

    private DebugOptions() {
    }

    /** True when the trace property is set to anything but "false", e.g. {@code -Dapex-lsp.traceProtocol}. */
    public static boolean shouldTraceProtocol() {
        final String value = System.getProperty(TRACE_PROTOCOL_PARAM);
        // Case and surrounding blanks are ignored, so " FALSE " also turns tracing off.
        return value != null && !"false".equalsIgnoreCase(value.trim());
    }
}
