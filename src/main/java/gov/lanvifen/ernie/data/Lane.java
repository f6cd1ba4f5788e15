package gov.lanvifen.ernie.data;

/**
 * The lane of a site that a record was measured in.
 */
public interface Lane {

    int getSiteId();

    int getLaneId();

    /**
     * @return true when the record comes from the lane's secondary monitor
     */
    boolean isSecondary();
}
