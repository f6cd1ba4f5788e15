package gov.lanvifen.ernie.tools.builder;

import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.manipulator.Manipulation;
import gov.lanvifen.ernie.tools.builder.injection.ExtractionManipulationGenerator;
import gov.lanvifen.ernie.tools.builder.injection.ManipulationGenerator;
import gov.lanvifen.ernie.tools.results.ClassificationInfo;
import gov.lanvifen.ernie.tools.results.SegmentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * One record of a fold: which record, the fold's precondition on it, the manipulations to apply,
 * and what the tasks made of it. The tasks that work on the entry hold references to it; when the
 * last is released, the entry is complete.
 */
public class FoldEntry {

    private static final Logger LOGGER = Logger.getLogger(FoldEntry.class.getName());

    private final long id;
    private final String foldName;
    private final long cbpId;
    private final List<String> audit = new ArrayList<>();
    private final SegmentInfo segmentInfo = new SegmentInfo();
    private final ClassificationInfo classificationInfo = new ClassificationInfo();
    private final AtomicInteger references = new AtomicInteger();
    private volatile boolean complete;
    private Record record;
    private Predicate<Record> precondition;
    private boolean writeIrregularRecords;
    private boolean serializeResults;
    private double laneWidthFactor;
    private double[] laneWidthLimits;
    private double[] efficiencyShiftLimits;
    private ManipulationGenerator source1;
    private ManipulationGenerator source2;
    private ExtractionManipulationGenerator extractedSource;
    private double minimumDistance;
    private Manipulation manipulation1;
    private Manipulation manipulation2;

    /**
     * @param id The entry's id, written at the start of each of its rows
     * @param foldName The fold's name
     * @param cbpId The id of the real record
     */
    public FoldEntry(long id, String foldName, long cbpId) {
        this.id = id;
        this.foldName = foldName;
        this.cbpId = cbpId;
    }

    public long getId() {
        return id;
    }

    public String getFoldName() {
        return foldName;
    }

    public long getCbpId() {
        return cbpId;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    public List<String> getAudit() {
        return audit;
    }

    public SegmentInfo getSegmentInfo() {
        return segmentInfo;
    }

    public ClassificationInfo getClassificationInfo() {
        return classificationInfo;
    }

    public void reference() {
        references.incrementAndGet();
    }

    /**
     * Releases a reference; the last one completes the entry.
     */
    public void unreference() {
        if (references.decrementAndGet() == 0) {
            complete();
        }
    }

    public void complete() {
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * @param precondition What the fold asks of its records; null accepts all
     */
    public void setPrecondition(Predicate<Record> precondition) {
        this.precondition = precondition;
    }

    /**
     * @param record The prepared record
     * @throws Exception When the fold's precondition rejects the record
     */
    public void evaluatePreconditions(Record record) throws Exception {
        if (precondition != null && !precondition.test(record)) {
            throw new Exception("Fold " + foldName + " rejects record " + cbpId);
        }
    }

    public boolean isWriteIrregularRecords() {
        return writeIrregularRecords;
    }

    public void setWriteIrregularRecords(boolean writeIrregularRecords) {
        this.writeIrregularRecords = writeIrregularRecords;
    }

    public boolean isSerializeResults() {
        return serializeResults;
    }

    public void setSerializeResults(boolean serializeResults) {
        this.serializeResults = serializeResults;
    }

    /**
     * @return The factor the lane's width is scaled by, 0 for none
     */
    public double getLaneWidthFactor() {
        return laneWidthFactor;
    }

    public void setLaneWidthFactor(double laneWidthFactor) {
        this.laneWidthFactor = laneWidthFactor;
    }

    /**
     * @return The lower and upper limits the lane's width is drawn in, or null
     */
    public double[] getLaneWidthLimits() {
        return laneWidthLimits;
    }

    public void setLaneWidthLimits(double[] laneWidthLimits) {
        this.laneWidthLimits = laneWidthLimits;
    }

    /**
     * @return The lower and upper limits the efficiency shift of the injections is drawn in, or
     * null
     */
    public double[] getEfficiencyShiftLimits() {
        return efficiencyShiftLimits;
    }

    public void setEfficiencyShiftLimits(double[] efficiencyShiftLimits) {
        this.efficiencyShiftLimits = efficiencyShiftLimits;
    }

    public ManipulationGenerator getSource1() {
        return source1;
    }

    public void setSource1(ManipulationGenerator source1) {
        this.source1 = source1;
    }

    public ManipulationGenerator getSource2() {
        return source2;
    }

    public void setSource2(ManipulationGenerator source2) {
        this.source2 = source2;
    }

    public ExtractionManipulationGenerator getExtractedSource() {
        return extractedSource;
    }

    public void setExtractedSource(ExtractionManipulationGenerator extractedSource) {
        this.extractedSource = extractedSource;
    }

    /**
     * @return The least distance in metres between source 1 and source 2, 0 for none
     */
    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public Manipulation getManipulation1() {
        return manipulation1;
    }

    public void setManipulation1(Manipulation manipulation1) {
        this.manipulation1 = manipulation1;
    }

    public Manipulation getManipulation2() {
        return manipulation2;
    }

    public void setManipulation2(Manipulation manipulation2) {
        this.manipulation2 = manipulation2;
    }
}
