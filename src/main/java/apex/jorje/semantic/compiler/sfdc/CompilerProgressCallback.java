package apex.jorje.semantic.compiler.sfdc;

import apex.jorje.semantic.compiler.CompilerStage;

/**
 * Told when each stage of a compile has run over every code unit.
 */
public interface CompilerProgressCallback {
    /**
     * Receives the stage that has just finished.
     */
    void stageFinished(CompilerStage stage);
}
