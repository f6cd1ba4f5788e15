package gov.lanvifen.ernie.tools.builder.task;

import gov.lanvifen.ernie.tools.builder.FoldEntry;

/**
 * This class holds a foldEntry reference and provides an automatic way to
 * cleanup the reference through the autoclose / try with resource features of
 * java.
 *
 */
class TaskEntryReference implements AutoCloseable {

    /**
     * Fold entry
     */
    FoldEntry entry;

    /**
     * If the entry is waiting the be unreferenced, steal the last reference
     *
     * @param entry The fold entry to steal from.
     * @return The entry's reference object
     */
    static TaskEntryReference steal(FoldEntry entry) {
        // Adds no reference. The caller must already hold one, and close() will release it.
        return new TaskEntryReference(entry);
    }

    /**
     * Create a new reference to the fold.
     *
     * @param entry The fold entry object
     * @return The entry's reference object
     */
    static TaskEntryReference create(FoldEntry entry) {
        // Adds a reference that close() will balance.
        entry.reference();
        return new TaskEntryReference(entry);
    }

    /**
     * Constructor
     *
     * @param entry The fold entry we hold a reference to.
     */
    private TaskEntryReference(FoldEntry entry) {
        this.entry = entry;
    }

    /**
     * This is call by the auto closing feature.
     */
    @Override
    public void close() {
        // Runs once when the try-with-resources block exits, whether the task succeeded or failed.
        entry.unreference();
    }
}
