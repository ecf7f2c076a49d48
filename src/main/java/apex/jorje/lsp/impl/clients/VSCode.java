package apex.jorje.lsp.impl.clients;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.FileEvent;

/** Evens out how VS Code spells URIs, so that they compare with the server's own. */
public final class VSCode {

    /**
     * Static helpers only.
     */
    private VSCode() {
    }

    /** The same events with their URIs standardized. */
    public static List<FileEvent> standardizeFileEvents(List<FileEvent> events) {
        // Returns a new list of new events; the given list is left as it is. A URI string that
        // does not parse throws IllegalArgumentException.
        return events.stream()
                .map(event -> new FileEvent(standardizeUri(URI.create(event.getUri())).toString(), event.getType()))
                .collect(Collectors.toList());
    }

    /**
     * A file URI in the form {@code Path.toUri()} gives, e.g. {@code file:///c%3A/a/B.cls} becomes
     * {@code file:///c:/a/B.cls}; URIs of other schemes are returned unchanged.
     */
    public static URI standardizeUri(URI uri) {
        // Paths.get throws for a file URI that it cannot map to a path, such as one with a query.
        return "file".equals(uri.getScheme()) ? Paths.get(uri).toUri().normalize() : uri;
    }
}
