package gov.lanvifen.ernie.manipulator;

import gov.lanvifen.ernie.data.Record;

/**
 * The outcome of an injection.
 */
public class ManipulationResult {

    private final Record record;

    /**
     * @param record The manipulated copy of the record
     */
    public ManipulationResult(Record record) {
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }
}
