package gov.lanvifen.ernie.tools.builder.task;

import gov.lanvifen.ernie.analysis.AnalysisException;
import gov.lanvifen.ernie.analysis.AnalysisPreprocessor;
import gov.lanvifen.ernie.analysis.FeatureExtractor;
import gov.lanvifen.ernie.analysis.FeatureGroup;
import gov.lanvifen.ernie.data.LaneImpl;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.manipulator.ManipulationException;
import gov.lanvifen.ernie.tools.builder.FeatureBuilder;
import gov.lanvifen.ernie.tools.builder.FoldEntry;
import gov.lanvifen.ernie.tools.builder.injection.ExtractionManipulationGenerator;
import gov.lanvifen.ernie.tools.builder.injection.InjectionResults;
import gov.lanvifen.ernie.tools.builder.injection.ManipulationGenerator;
import gov.lanvifen.ernie.tools.builder.injection.MinimumSeparation;
import gov.lanvifen.ernie.tools.results.ClassificationInfo;
import gov.lanvifen.ernie.tools.results.SegmentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.logging.Level;

/**
 * Instantiates synthetic records from real records.
 */
public class TaskInstantiate implements Runnable {

    FoldEntry entry;
    private final FeatureBuilder featureBuilder;
    /**
     * 1 if the last prepare call found the record irregular, else 0. Every prepare call resets it,
     * so writeHeader sees the result of the final prepare on the result record.
     */
    int irregular = 0;

    public TaskInstantiate(FoldEntry entry, FeatureBuilder featureBuilder) {
        this.featureBuilder = featureBuilder;
        this.entry = entry;
        // Held until run() closes its TaskEntryReference.
        this.entry.reference();
    }

    @Override
    public void run() {

        try (TaskEntryReference tr = TaskEntryReference.steal(entry)) {

            try {
                entry.getLogger().log(Level.FINE, String.format("\nInstantiate record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                Record baseRecord = featureBuilder.getRecordSource().getRecord(entry.getCbpId());

                entry.getLogger().log(Level.FINE, String.format("Prepare record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                prepareRecord(baseRecord);

                entry.getLogger().log(Level.FINE, String.format("Check preconditions for record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                evaluatePreconditions(baseRecord);

                entry.getLogger().log(Level.FINE, String.format("Generate manipulations for record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                Record resultRecord = evaluateManipulation(baseRecord);
                // Faults left over from the injection-time preparations are cleared, so only this
                // final preparation decides whether the result is irregular.
                resultRecord.clearFaults();

                prepareRecord(resultRecord);

                // Must come before writeHeader, which reads the faults through entry.getRecord()
                // when the scan is irregular.
                entry.setRecord(resultRecord);

                entry.getLogger().log(Level.FINE, String.format("Create record entry for record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                writeHeader(resultRecord);

                entry.getLogger().log(Level.FINE, String.format("Request features for record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                // TaskBuildFeatures takes its own reference in its constructor. That happens
                // before this task's reference is released on leaving the try.
                featureBuilder.getExecutionManager().submit(new TaskBuildFeatures(entry, featureBuilder));
                // On success the entry is kept.
                return;
            } catch (Exception ex) {
                entry.getLogger().log(Level.FINE, String.format("Instantiate failed for record %d (seq. id %d)", entry.getCbpId(), entry.getId()), ex);
                String message = ex.getMessage();
                if (message == null) {
                    message = ex.toString();
                }
                entry.getAudit().add(message);
                featureBuilder.writeBadFold(entry);
            }
        }

        // Drops the entry after its reference has been released.
        entry = null;
    }

    /**
     * Makes a copy of the base record.
     *
     * @param baseRecord A record to copy
     * @return The copied record, not yet prepared
     */
    public Record duplicateRecord(Record baseRecord) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(baseRecord);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Record) ois.readObject();
        } catch (IOException | ClassNotFoundException exc) {
            throw new RuntimeException("Could not duplicate record!");
        }
    }

    /**
     * Prepares the guts of the record. This will throw an exception if it wants
     * to reject a record.
     *
     * @param baseRecord
     * @throws Exception Any exception indicates that record might not be good
     */
    public void prepareRecordForInjection(Record baseRecord) throws Exception {
        // When the builder supplies preprocessors, they replace the full analysis preparation. A
        // failing preprocessor is only logged and does not make the record irregular. Only an
        // AnalysisException from the full preparation does.
        try {
            irregular = 0;
            // Prevents this preparation from overlapping with any other thread that locks the same
            // record object.
            synchronized (baseRecord) {
                List<AnalysisPreprocessor> preprocessors = featureBuilder.getPreprocessors();

                if (preprocessors.isEmpty()) {
                    featureBuilder.getAnalysis().prepare(baseRecord);
                } else {
                    for (AnalysisPreprocessor pp : preprocessors) {
                        try {
                            pp.compute(baseRecord);
                        } catch (Exception ex) {
                            entry.getLogger().log(Level.SEVERE, "Failure in preprocessor: " + pp.getClass(), ex);
                        }
                    }
                }
            }
        } catch (AnalysisException ex) {
            irregular = 1;
            entry.getLogger().log(Level.SEVERE, "Fail to prepare record " + entry.getCbpId(), ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            entry.getLogger().log(Level.FINE, "Fail to prepare record:\n" + sw.toString());
        }

        // A record the analysis marks bad is irregular too. It is rejected only when irregular
        // records are not written; otherwise it goes on with irregular = 1.
        if (irregular == 1 || baseRecord.bad()) {
            irregular = 1;
            if (!entry.isWriteIrregularRecords()) {
                throw new Exception("Irregular Record");
            }
        }
    }

    /**
     * Prepares the guts of the record. This will throw an exception if it wants
     * to reject a record.
     *
     * @param baseRecord
     * @throws Exception Any exception indicates that record might not be good
     */
    public void prepareRecord(Record baseRecord) throws Exception {
        try {
            irregular = 0;
            synchronized (baseRecord) {
                // Unlike prepareRecordForInjection, this always runs the full analysis
                // preparation.
                featureBuilder.getAnalysis().prepare(baseRecord);
            }
        } catch (AnalysisException ex) {
            irregular = 1;
            entry.getLogger().log(Level.SEVERE, "Fail to prepare record " + entry.getCbpId(), ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            entry.getLogger().log(Level.FINE, "Fail to prepare record:\n" + sw.toString());
        }

        if (irregular == 1 || baseRecord.bad()) {
            irregular = 1;
            if (!entry.isWriteIrregularRecords()) {
                throw new Exception("Irregular Record");
            }
        }
    }

    /**
     * Check to make sure the record matches all the criteria of the fold entry
     * for the purposes of k fold cross validation to make sure the correct fold
     * is being written.
     *
     * @param baseRecord
     * @throws Exception Record does not match. The reason will be logged to the
     * application.
     */
    private void evaluatePreconditions(Record baseRecord) throws Exception {
        try {
            entry.evaluatePreconditions(baseRecord);
        } catch (Exception ex) {
            entry.getLogger().log(Level.SEVERE, "Preconditions failed for record " + entry.getCbpId(), ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            entry.getLogger().log(Level.FINE, "Preconditions failed for record:\n" + sw.toString());
            throw new Exception("Prerequisites failed");
        }
    }

    /**
     * Applies the manipulation to the record. There can be up to 3 manipulation
     * added to the record, 1 extracted source, and 2 synthetic sources. Records
     * that cannot be manipulated for any reason will be rejected.
     *
     * @throws Exception If a record cannot be manipulated
     */
    private Record evaluateManipulation(Record baseRecord) throws Exception {
        // Seeded with the record id, so a given record gets the same lane width, efficiency shift
        // and injections on every run, as long as the calls that use rand stay in the same order.
        Random rand = new Random(entry.getCbpId());

        //First: Lets adjust the lane width if requested. This requires a copy of the baseRecord
        if (entry.getLaneWidthFactor() != 0 || entry.getLaneWidthLimits() != null) {
            baseRecord = duplicateRecord(baseRecord);
            prepareRecord(baseRecord);
            evaluatePreconditions(baseRecord);

            LaneImpl lane = (LaneImpl) baseRecord.getLane();
            // A factor of 1 leaves the width unscaled.
            if (entry.getLaneWidthFactor() != 1) {
                lane.setLaneWidthFactor(entry.getLaneWidthFactor());
            }

            if (entry.getLaneWidthLimits() != null) {
                double[] widthLimits = entry.getLaneWidthLimits();
                // Uniform in [low, high). For example, limits {3, 5} with a draw of 0.25 give 3 +
                // 0.25 * 2 = 3.5.
                double laneWidth = widthLimits[0] + rand.nextDouble() * (widthLimits[1] - widthLimits[0]);
                lane.setLaneWidth(laneWidth);
            }
        }

        //Prepare the record manipulations
        baseRecord.clearFaults();
        prepareRecordForInjection(baseRecord);

        // 1 means no shift. For example, limits {0.8, 1.2} with a draw of 0.5 give 1.0.
        double efficiencyShift = 1;
        if (entry.getEfficiencyShiftLimits() != null) {
            double[] efficiencyShiftLimits = entry.getEfficiencyShiftLimits();
            efficiencyShift = efficiencyShiftLimits[0] + rand.nextDouble() * (efficiencyShiftLimits[1] - efficiencyShiftLimits[0]);
        }

        // Up to 10 attempts. Each attempt restarts from baseRecord, while rand keeps advancing, so
        // a retry draws new values. A rejected synthetic injection and an exception both use up an
        // attempt.
        for (int i = 0; i < 10; i++) {
            try {
                Record record = injectExtractedSource(baseRecord, rand, efficiencyShift);

                ManipulationGenerator src1 = entry.getSource1();
                // Without source 1, source 2 is never considered.
                if (src1 == null) {
                    return record;
                }

                record = injectSyntheticSource1(record, rand, src1, efficiencyShift);
                if (record == null) {
                    continue;
                }

                ManipulationGenerator src2 = entry.getSource2();
                if (src2 == null) {
                    return record;
                }

                record = injectSyntheticSource2(record, rand, src2, efficiencyShift);
                if (record == null) {
                    continue;
                }

                return record;
            } catch (Exception ex) {

                entry.getLogger().log(Level.SEVERE, "fail", ex);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                entry.getLogger().log(Level.FINE, "Failed to inject:\n" + sw.toString());
            }
        }

        // Called only after all 10 attempts have failed, just before the record is rejected.
        entry.complete();
        throw new Exception("Failed to inject");
    }

    /**
     * Generate REC row with the modified record
     *
     * @param record The record that has been modified and prepared
     * @throws AnalysisException
     * @throws SQLException
     * @throws InterruptedException When interrupted while the writer refuses the row
     */
    private void writeHeader(Record record) throws AnalysisException, SQLException, InterruptedException {

        // The segment, classification, info-extractor groups and manipulations go out together as
        // one row under the entry id.
        List<FeatureGroup> trainingFeatures = new ArrayList<>();

        SegmentInfo segmentInfo = entry.getSegmentInfo();
        segmentInfo.setFoldName(entry.getFoldName());
        segmentInfo.setNumSegments(record.getVendorAnalysis().getNumSegments());
        segmentInfo.setDataSourceId(record.getLane().getSiteId());
        segmentInfo.setRpmId(record.getLane().getLaneId());
        segmentInfo.setSecondary(record.getLane().isSecondary());
        trainingFeatures.add(segmentInfo);

        ClassificationInfo classInfo = entry.getClassificationInfo();
        trainingFeatures.add(classInfo);
        // Taken from the final prepareRecord call made in run().
        classInfo.setIrregularscan(irregular);
        if (irregular != 0) {
            entry.getLogger().warning("Irregular Scan. First Fault: " + entry.getRecord().getFaults().toArray()[0]);
        }
        classInfo.setAlarm(record.getVendorAnalysis().isAlarm());
        classInfo.setGammaAlarm(record.getVendorAnalysis().isGammaAlarm());
        classInfo.setNeutronAlarm(record.getVendorAnalysis().isNeutronAlarm());
        // Vehicle type and correlation are set only when a vehicle class was assigned.
        if (record.getVehicleClass() != null) {
            classInfo.setVehicleType(record.getVehicleInfo().getId());
            classInfo.setVehicleCorrelation(record.getVehicleDistance());
        }
        if (record.getVehicleMotion() != null) {
            classInfo.setMotionCorrelation(record.getVehicleMotion().getCorrelation());
            classInfo.setAlignmentError(record.getVehicleMotion().getAlignmentError());
        }

        Predicate<Record> emittingCheck = featureBuilder.getEmittingCheck();
        if (emittingCheck != null) {
            classInfo.setIsEmitting(emittingCheck.test(record) ? 1 : 0);
        } else {
            entry.getLogger().warning("Emitting check not performed.");
        }

        for (FeatureExtractor extractor : featureBuilder.getInfoExtractors()) {
            trainingFeatures.add(extractor.compute(record));
        }

        // When both an extracted source and source 1 are injected, manipulation1 holds source 1's,
        // because it overwrites the extracted one.
        if (entry.getManipulation1() != null) {
            trainingFeatures.add(entry.getManipulation1());
        }
        if (entry.getManipulation2() != null) {
            trainingFeatures.add(entry.getManipulation2());
        }

        // Blocks until the writer accepts, polling once a second, or until interrupted.
        while (!featureBuilder.writeFeatures(entry.getId(), trainingFeatures)) {
            // Wait and try again.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw ex;
            }
        }
    }

    protected FoldEntry getFoldEntry() {
        return entry;
    }

    /**
     * Inject data from an extracted source file
     *
     * @param baseRecord Record to manipulate
     * @param rand Random generator
     * @param efficiencyShift Efficiency shift applied to the injection
     * @return The manipulated record, or the base record if there is no
     * extracted source
     * @throws ManipulationException
     * @throws Exception
     */
    private Record injectExtractedSource(Record baseRecord, Random rand, double efficiencyShift) throws ManipulationException, Exception {

        ExtractionManipulationGenerator ei = entry.getExtractedSource();
        // With no extracted source, the base record itself is passed on, without copying or
        // re-preparing it.
        if (ei == null) {
            return baseRecord;
        }

        InjectionResults ir = featureBuilder.createExtractionInjector(entry.getLogger(), rand).doInjection(baseRecord, ei, efficiencyShift);

        Record resultRecord = ir.result.getRecord();

        prepareRecordForInjection(resultRecord);

        entry.setManipulation1(ir.manipulation);

        return resultRecord;
    }

    /**
     * Inject the first synthetic source.
     *
     * @param baseRecord Record to manipulate
     * @param rand Random generator
     * @param src1 Generator for the first source
     * @param efficiencyShift Efficiency shift applied to the injection
     * @return The manipulated record, or null if the manipulation was rejected
     * @throws Exception
     */
    private Record injectSyntheticSource1(Record baseRecord, Random rand, ManipulationGenerator src1, double efficiencyShift) throws Exception {

        // A rejected manipulation returns null so that the caller starts a new attempt.
        InjectionResults ir1 = featureBuilder.createInjector(entry.getLogger(), rand).doInjection(baseRecord, src1, null, efficiencyShift);
        if (!ir1.goodManipulation) {
            entry.getLogger().log(Level.FINE, "Reject: {0}", ir1.errorMessage);
            return null;
        }
        baseRecord = ir1.result.getRecord();
        prepareRecordForInjection(baseRecord);
        entry.setManipulation1(ir1.manipulation);
        return baseRecord;
    }

    /**
     * Inject the second synthetic source.
     *
     * @param record Record to manipulate
     * @param rand Random generator
     * @param src2 Generator for the second source
     * @param efficiencyShift Efficiency shift applied to the injection
     * @return The manipulated record, or null if the manipulation was rejected
     * @throws Exception
     */
    private Record injectSyntheticSource2(Record record, Random rand, ManipulationGenerator src2, double efficiencyShift) throws Exception {

        // Throwing here fails the current attempt, and the attempt loop then tries again.
        if (src2.isAlterVelocity()) {
            throw new Exception("Cannot alter velocity on second injection");
        }
        if (src2.isAlterVehicle()) {
            throw new Exception("Cannot alter vehicle on second injection");
        }

        MinimumSeparation minSeparation = null;
        // A minimum distance of 0 turns off the separation check. This is reached only after
        // source 1 succeeded, so manipulation1 is source 1's manipulation.
        if (entry.getMinimumDistance() != 0) {
            minSeparation = new MinimumSeparation(entry.getMinimumDistance(), entry.getManipulation1());
        }
        InjectionResults ir2 = featureBuilder.createInjector(entry.getLogger(), rand).doInjection(record, src2, minSeparation, efficiencyShift);
        if (!ir2.goodManipulation) {
            entry.getLogger().log(Level.FINE, "Reject: {0}", ir2.errorMessage);
            return null;
        }
        record = ir2.result.getRecord();
        entry.setManipulation2(ir2.manipulation);

        prepareRecordForInjection(record);

        return record;
    }
}
