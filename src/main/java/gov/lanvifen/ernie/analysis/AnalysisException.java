package gov.lanvifen.ernie.analysis;

/**
 * Thrown when a record cannot be prepared or its features cannot be computed.
 */
public class AnalysisException extends Exception {

    public AnalysisException(String message) {
        super(message);
    }
}
