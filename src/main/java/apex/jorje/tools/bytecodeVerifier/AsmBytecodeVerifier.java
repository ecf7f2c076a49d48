package apex.jorje.tools.bytecodeVerifier;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Checks a class file with ASM's CheckClassAdapter: its structure and the data flow of each
 * method.
 */
public class AsmBytecodeVerifier {

    /**
     * Throws when the class does not verify: ASM's own exception, or IllegalStateException with
     * ASM's report.
     */
    public void verify(byte[] bytes) {
        StringWriter report = new StringWriter();
        // With printing of results off, ASM writes to the report only for methods that fail, so
        // any text at all means the class failed. Referenced classes are looked up through this
        // class's loader.
        CheckClassAdapter.verify(new ClassReader(bytes), AsmBytecodeVerifier.class.getClassLoader(), false,
                new PrintWriter(report));
        if (!report.toString().isEmpty()) {
            throw new IllegalStateException("Invalid class file:\n" + report);
        }
    }
}
