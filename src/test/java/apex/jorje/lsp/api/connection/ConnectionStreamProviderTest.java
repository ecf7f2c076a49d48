/*
 * Checks that the provider connects to the port named by the launcher-port system property and
 * that bytes travel both ways over that connection.
 */
package apex.jorje.lsp.api.connection;

import apex.jorje.lsp.Configuration;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectionStreamProviderTest {

    @Test
    void connectsToTheLauncherPortOnLoopback() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of one and bound to loopback
        // only.
        try (ServerSocket editor = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty(Configuration.LAUNCHER_PORT_PARAM, String.valueOf(editor.getLocalPort()));
            ConnectionStreamProvider provider = new ConnectionStreamProvider();
            provider.initialize();
            try (Socket accepted = editor.accept(); OutputStream out = provider.getOutputStream()) {
                out.write(42);
                assertEquals(42, accepted.getInputStream().read());
                accepted.getOutputStream().write(7);
                assertEquals(7, provider.getInputStream().read());
            }
        } finally {
            // Cleared in finally so a stale port never leaks into later tests, even when an
            // assertion fails.
            System.clearProperty(Configuration.LAUNCHER_PORT_PARAM);
        }
    }
}
