/*
 * A shared progress callback that ignores every finished stage, for callers that want no progress
 * reports.
 */
package apex.jorje.semantic.compiler.sfdc;

import apex.jorje.semantic.compiler.CompilerStage;

public final class NoopCompilerProgressCallback implements CompilerProgressCallback {
    private static final NoopCompilerProgressCallback INSTANCE = new NoopCompilerProgressCallback();

    private NoopCompilerProgressCallback() {
    }

    public static NoopCompilerProgressCallback get() {
        return INSTANCE;
    }

    @Override
    public void stageFinished(CompilerStage stage) {
    }
}
