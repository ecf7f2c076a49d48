package apex.jorje.lsp.impl.clients;

import java.util.List;

import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VSCodeTest {

    @Test
    void fileUrisTakeThePathToUriFormOthersStay() {
        assertEquals(List.of(new FileEvent("file:///c:/My%20Docs/A.cls", FileChangeType.Deleted),
                        new FileEvent("untitled:Untitled-1", FileChangeType.Changed)),
                VSCode.standardizeFileEvents(List.of(new FileEvent("file:///c%3A/My%20Docs/A.cls", FileChangeType.Deleted),
                        new FileEvent("untitled:Untitled-1", FileChangeType.Changed))));
    }
}
