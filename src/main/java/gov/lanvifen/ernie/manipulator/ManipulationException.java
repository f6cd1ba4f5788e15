package gov.lanvifen.ernie.manipulator;

/**
 * Thrown when a source cannot be injected into a record.
 */
public class ManipulationException extends Exception {

    public ManipulationException(String message) {
        super(message);
    }
}
