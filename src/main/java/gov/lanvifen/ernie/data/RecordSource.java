package gov.lanvifen.ernie.data;

/**
 * The caller's store of real records.
 */
@FunctionalInterface
public interface RecordSource {

    /**
     * @param cbpId The record's id
     * @return The record
     * @throws Exception When the record cannot be fetched
     */
    Record getRecord(long cbpId) throws Exception;
}
