package apex.jorje.lsp.api.connection;

import apex.jorje.lsp.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The streams that carry the protocol: stdin and stdout, or a socket to 127.0.0.1 on the port
 * named by the system property {@link Configuration#LAUNCHER_PORT_PARAM} when it is set.
 */
public class ConnectionStreamProvider {

    private InputStream inputStream;
    private OutputStream outputStream;

    /** Opens the connection; call it before either stream is read. */
    public void initialize() throws IOException {
        // Read on every call, so the property must be set before initialize runs.
        final String port = System.getProperty(Configuration.LAUNCHER_PORT_PARAM);
        if (port == null) {
            // System.out then carries the protocol, and any other print to it corrupts the stream.
            inputStream = System.in;
            outputStream = System.out;
        } else {
            // The server connects out to a listener on that port. Blanks around the number are
            // allowed; any other non-number makes parseInt throw NumberFormatException.
            final Socket socket = new Socket("127.0.0.1", Integer.parseInt(port.trim()));
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
    }

    /**
     * Both getters return null until initialize has run.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
