package gov.lanvifen.ernie.tools.builder;

import static org.junit.Assert.assertEquals;

import gov.lanvifen.ernie.Analysis;
import gov.lanvifen.ernie.analysis.GrossCountsExtractor;
import gov.lanvifen.ernie.analysis.VehicleClassifier;
import gov.lanvifen.ernie.data.LaneImpl;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.data.RecordSource;
import gov.lanvifen.ernie.data.VehicleClass;
import gov.lanvifen.ernie.data.VehicleInfo;
import gov.lanvifen.ernie.data.VehicleMotion;
import gov.lanvifen.ernie.data.VendorAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the builder tests share: an analysis with a vehicle classifier (5 m type 1, 10 m and 15 m
 * type 2) and the gross counts extractor, records of 100 counts a sample, and the rows a build
 * prints.
 */
abstract class BuilderTestSupport {

    static {
        Logger.getLogger(FoldEntry.class.getName()).setLevel(Level.OFF);
    }

    final Analysis analysis = new Analysis();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    BuilderTestSupport() {
        VehicleClassifier classifier = new VehicleClassifier(1);
        classifier.getVehicleClasses().add(new VehicleClass(new VehicleInfo(1, 5, 1)));
        classifier.getVehicleClasses().add(new VehicleClass(new VehicleInfo(2, 10, 2)));
        classifier.getVehicleClasses().add(new VehicleClass(new VehicleInfo(3, 15, 2)));
        analysis.getPreprocessors().add(classifier);
        analysis.getFeatureExtractors().add(new GrossCountsExtractor());
    }

    /**
     * A record in a 3 m lane at 2 m/s, of 100 counts in each sample.
     */
    static Record record(double vehicleLength, int samples) {
        double[] gamma = new double[samples];
        Arrays.fill(gamma, 100);
        return new Record(new LaneImpl(7, 2, false, 3), new VendorAnalysis(2, false, false), new VehicleMotion(0.9, 0.1), gamma, 2, vehicleLength);
    }

    FeatureBuilder builder(RecordSource source) {
        return new FeatureBuilder(analysis, source, new PrintStream(out, true));
    }

    List<String> build(FeatureBuilder builder, FoldEntry... entries) throws InterruptedException {
        builder.build(List.of(entries));
        return List.of(out.toString().split("\n"));
    }

    /**
     * @return The features of each of the entry's rows of the group
     */
    static List<Map<String, String>> groups(List<String> rows, long id, String group) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String row : rows) {
            String[] cells = row.split("\t");
            if (cells[0].equals(String.valueOf(id)) && cells[1].equals(group)) {
                Map<String, String> features = new HashMap<>();
                for (int i = 2; i < cells.length; i++) {
                    String[] feature = cells[i].split("=", 2);
                    features.put(feature[0], feature[1]);
                }
                found.add(features);
            }
        }
        return found;
    }

    /**
     * @return The features of the entry's one row of the group
     */
    static Map<String, String> group(List<String> rows, long id, String group) {
        List<Map<String, String>> found = groups(rows, id, group);
        assertEquals(rows.toString(), 1, found.size());
        return found.get(0);
    }

    static double number(List<String> rows, long id, String group, String feature) {
        return Double.parseDouble(group(rows, id, group).get(feature));
    }
}
