/*
 * Checks the injections an entry can ask for by the counts they add to gross counts and the
 * manipulation group they print. Compact and distributed sources must land on the 5.2 m vehicle, a
 * second source is rejected when it cannot keep its distance, vehicle redraws and extracted
 * profiles are rejected when nothing fits, and efficiency shift and lane width scale the added
 * counts.
 */
package gov.lanvifen.ernie.tools.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.lanvifen.ernie.tools.builder.injection.ExtractionManipulationGenerator;
import gov.lanvifen.ernie.tools.builder.injection.ManipulationGenerator;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Entries that inject sources into a copy of their record: every entry reads record 1 (a 5.2 m
 * vehicle, 50 samples of 100 counts), so entries with the same draws differ only in what they ask.
 */
public class InjectionTest extends BuilderTestSupport {

    private final FeatureBuilder builder = builder(id -> record(5.2, 50));

    private static FoldEntry entry(long id, ManipulationGenerator source1) {
        FoldEntry entry = new FoldEntry(id, "fold0", 1);
        entry.setSource1(source1);
        return entry;
    }

    /**
     * The record carries 50 samples of 100 counts, so 5000 is what was there before the injection.
     */
    private static double injected(List<String> rows, long id) {
        return number(rows, id, "grossCounts", "total") - 5000;
    }

    @Test
    public void source1AddsCountsOnTheVehicle() throws Exception {
        List<String> rows = build(builder, entry(1, new ManipulationGenerator(true, 1000, 2000)),
                entry(2, new ManipulationGenerator(false, 1000, 2000)));

        assertTrue(injected(rows, 1) > 500);
        double px = number(rows, 1, "manipulation", "compactPx");
        // The source is drawn uniformly between 0 and the vehicle's length, 5.2 m.
        assertTrue(px >= 0 && px <= 5.2);
        assertTrue(injected(rows, 2) > 500);
        Map<String, String> distributed = group(rows, 2, "manipulation");
        double px1 = Double.parseDouble(distributed.get("distributedPx1"));
        double px2 = Double.parseDouble(distributed.get("distributedPx2"));
        assertTrue(0 <= px1 && px1 < px2 && px2 <= 5.2);
    }

    @Test
    public void source2KeepsTheMinimumDistanceFromSource1() throws Exception {
        FoldEntry tooFar = entry(1, new ManipulationGenerator(true, 1000, 2000));
        tooFar.setSource2(new ManipulationGenerator(true, 1000, 2000));
        // Both sources lie within the 5.2 m vehicle, so their gap is at most 5.2 m and can never
        // reach 6: this entry is always rejected.
        tooFar.setMinimumDistance(6);
        FoldEntry free = entry(2, new ManipulationGenerator(true, 1000, 2000));
        free.setSource2(new ManipulationGenerator(false, 1000, 2000));
        List<String> rows = build(builder, tooFar, free);

        assertEquals("Failed to inject", group(rows, 1, "badFold").get("audit"));
        List<Map<String, String>> manipulations = groups(rows, 2, "manipulation");
        assertEquals(2, manipulations.size());
        // The second manipulation row belongs to source2, the distributed one.
        assertEquals("false", manipulations.get(1).get("injectCompact"));
        assertTrue(injected(rows, 2) > 1000);
    }

    @Test
    public void alterVehicleDrawsAClassWithinTheBounds() throws Exception {
        ManipulationGenerator truck = new ManipulationGenerator(true, 1000, 2000);
        // Type 2 with lengths 8 to 20 m leaves the 10 m and 15 m classes, of ids 2 and 3; the
        // second asks for any type between 30 and 40 m, where no class lies, so its injection
        // fails.
        truck.setAlterVehicle(2, 8, 20);
        ManipulationGenerator none = new ManipulationGenerator(true, 1000, 2000);
        none.setAlterVehicle(-1, 30, 40);
        List<String> rows = build(builder, entry(1, truck), entry(2, none));

        String vehicleType = group(rows, 1, "classification").get("vehicleType");
        assertTrue(vehicleType, vehicleType.equals("2") || vehicleType.equals("3"));
        assertEquals("Failed to inject", group(rows, 2, "badFold").get("audit"));
    }

    @Test
    public void extractedSourceAddsItsProfileWhenItFits() throws Exception {
        FoldEntry fits = new FoldEntry(1, "fold0", 1);
        fits.setExtractedSource(new ExtractionManipulationGenerator(new double[] {10, 20, 10}));
        FoldEntry tooLong = new FoldEntry(2, "fold0", 1);
        tooLong.setExtractedSource(new ExtractionManipulationGenerator(new double[60]));
        List<String> rows = build(builder, fits, tooLong);

        // The profile adds 10 + 20 + 10 = 40 counts, and its largest sample lifts a peak of 100 to
        // 120; 60 samples cannot fit in the record's 50.
        assertEquals(40, injected(rows, 1), 1e-9);
        assertEquals(120, number(rows, 1, "grossCounts", "peak"), 1e-9);
        assertEquals("40.0", group(rows, 1, "manipulation").get("intensity"));
        assertEquals("Failed to inject", group(rows, 2, "badFold").get("audit"));
    }

    @Test
    public void efficiencyShiftAndLaneWidthScaleTheInjectedCounts() throws Exception {
        ManipulationGenerator source = new ManipulationGenerator(true, 1000, 2000);
        FoldEntry base = entry(1, source);
        base.setEfficiencyShiftLimits(new double[] {1, 1});
        FoldEntry shifted = entry(2, source);
        shifted.setEfficiencyShiftLimits(new double[] {2, 2});
        FoldEntry wide = entry(3, source);
        wide.setLaneWidthFactor(1);
        FoldEntry narrow = entry(4, source);
        narrow.setLaneWidthFactor(0.5);
        FoldEntry drawn = entry(5, source);
        drawn.setLaneWidthLimits(new double[] {0.1, 0.1});
        List<String> rows = build(builder, base, shifted, wide, narrow, drawn);

        // Intensity is multiplied by the shift and the counts grow linearly with it, so given
        // equal draws a shift of 2 exactly doubles them.
        assertEquals(2 * injected(rows, 1), injected(rows, 2), 1e-6);
        assertTrue(injected(rows, 4) > injected(rows, 3));
        // Within 5 cm of the source's line, a sample 10 cm away takes at least 8 times the
        // intensity, more than the whole injection across a 3 m lane.
        assertTrue(injected(rows, 5) > 8000);
        // At 3 m width h is 1.5 m; at 2 m/s the samples' sum of SAMPLE_TIME / (h * h + d * d)
        // comes near pi / (1.5 * 2), about 1.05, so an intensity of at most 2000 stays below 2500.
        assertTrue(injected(rows, 3) < 2500);
    }
}
