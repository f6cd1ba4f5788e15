/*
 * Runs one feature build over five fold entries drawn from three in-memory records and prints the
 * rows to standard output. Each record is classified by length and then given gross-count
 * features. The builder fetches records by id from the map and returns once every entry is
 * complete. Each entry differs from the plain one in one setting.
 */
import gov.lanvifen.ernie.Analysis;
import gov.lanvifen.ernie.analysis.GrossCountsExtractor;
import gov.lanvifen.ernie.analysis.VehicleClassifier;
import gov.lanvifen.ernie.data.LaneImpl;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.data.VehicleClass;
import gov.lanvifen.ernie.data.VehicleInfo;
import gov.lanvifen.ernie.data.VehicleMotion;
import gov.lanvifen.ernie.data.VendorAnalysis;
import gov.lanvifen.ernie.tools.builder.FeatureBuilder;
import gov.lanvifen.ernie.tools.builder.FoldEntry;
import gov.lanvifen.ernie.tools.builder.injection.ExtractionManipulationGenerator;
import gov.lanvifen.ernie.tools.builder.injection.ManipulationGenerator;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The library's one short example: builds the feature rows of five fold entries from three
 * records and prints them. Run it with
 * {@code mvn -B -q compile && java -cp target/classes examples/BuildFolds.java}.
 */
public class BuildFolds {

    public static void main(String[] args) throws Exception {
        // The classes are 5 and 15 m long, so lengths 5.2, 14.5 and 4.8 fall 0.2, 0.5 and 0.2 m
        // from their nearest class. All are within the 2 m limit, so no record gets a fault.
        VehicleClassifier classifier = new VehicleClassifier(2);
        classifier.getVehicleClasses().add(new VehicleClass(new VehicleInfo(1, 5, 1)));
        classifier.getVehicleClasses().add(new VehicleClass(new VehicleInfo(2, 15, 2)));
        Analysis analysis = new Analysis();
        analysis.getPreprocessors().add(classifier);
        analysis.getFeatureExtractors().add(new GrossCountsExtractor());

        Map<Long, Record> records = Map.of(1L, record(5.2, false), 2L, record(14.5, true), 3L, record(4.8, false));
        FeatureBuilder builder = new FeatureBuilder(analysis, records::get, System.out);
        // True only for record 2, the one built with a gamma alarm.
        builder.setEmittingCheck(record -> record.getVendorAnalysis().isGammaAlarm());
        builder.setSerializationDirectory(new File(System.getProperty("java.io.tmpdir")));

        FoldEntry plain = new FoldEntry(1, "fold0", 1);
        FoldEntry rejected = new FoldEntry(2, "fold0", 2);
        // Entry 2 reads record 2, whose gamma alarm makes isAlarm true, so evaluatePreconditions
        // throws for it.
        rejected.setPrecondition(record -> !record.getVendorAnalysis().isAlarm());
        FoldEntry serialized = new FoldEntry(3, "fold1", 3);
        serialized.setSerializeResults(true);
        FoldEntry twoSources = new FoldEntry(4, "fold1", 1);
        twoSources.setSource1(new ManipulationGenerator(true, 1000, 2000));
        twoSources.setSource2(new ManipulationGenerator(true, 500, 1000));
        twoSources.setMinimumDistance(1);
        FoldEntry extracted = new FoldEntry(5, "fold1", 2);
        // The 3-sample profile fits the 50-sample record at offsets 0 to 47. At a velocity of 2
        // m/s its centre lands at (offset + 1) times 0.2 m.
        extracted.setExtractedSource(new ExtractionManipulationGenerator(new double[] {20, 60, 20}));

        builder.build(List.of(plain, rejected, serialized, twoSources, extracted));
    }

    private static Record record(double vehicleLength, boolean gammaAlarm) {
        double[] gamma = new double[50];
        for (int i = 0; i < gamma.length; i++) {
            gamma[i] = 100 + i % 7;
        }
        return new Record(new LaneImpl(7, 1, false, 3), new VendorAnalysis(2, gammaAlarm, false), new VehicleMotion(0.9, 0.1), gamma, 2, vehicleLength);
    }
}
