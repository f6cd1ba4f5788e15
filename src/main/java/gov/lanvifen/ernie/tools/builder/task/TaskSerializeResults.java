package gov.lanvifen.ernie.tools.builder.task;

import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.tools.builder.FeatureBuilder;
import gov.lanvifen.ernie.tools.builder.FoldEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;

/**
 * Task that writes a record and its entry's segment and classification info to
 * {@code <serialization directory>/<foldName>-<cbpId>.ser}.
 */
public class TaskSerializeResults implements Runnable {

    private final TaskEntryReference reference;
    private final Record record;
    private final FeatureBuilder featureBuilder;

    /**
     * Constructor. Takes a reference to the entry, released when the task has run.
     *
     * @param entry The fold entry of the record
     * @param record The record to write
     * @param featureBuilder The feature builder that holds the serialization directory
     */
    TaskSerializeResults(FoldEntry entry, Record record, FeatureBuilder featureBuilder) {
        this.reference = TaskEntryReference.create(entry);
        this.record = record;
        this.featureBuilder = featureBuilder;
    }

    @Override
    public void run() {
        try (TaskEntryReference tr = reference) {
            FoldEntry entry = tr.entry;
            File file = new File(featureBuilder.getSerializationDirectory(), entry.getFoldName() + "-" + entry.getCbpId() + ".ser");
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                oos.writeObject(record);
                oos.writeObject(entry.getSegmentInfo());
                oos.writeObject(entry.getClassificationInfo());
            } catch (IOException ex) {
                entry.getLogger().log(Level.SEVERE, "Failed to serialize results to " + file, ex);
            }
        }
    }
}
