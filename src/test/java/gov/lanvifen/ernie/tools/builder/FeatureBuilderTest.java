/*
 * Drives the builder end to end on records made by BuilderTestSupport: a record source maps an
 * entry's cbpId to a record, build prints one tab-separated row per group, and each test checks
 * the rows it finds by entry id and group name. The cases cover a plain entry, entries rejected
 * before or after classification, irregular records written on request, a failing extractor, the
 * cap on fault text, serialized results and record duplication.
 */
package gov.lanvifen.ernie.tools.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.lanvifen.ernie.analysis.FeatureGroup;
import gov.lanvifen.ernie.data.LaneImpl;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.tools.builder.task.TaskInstantiate;
import gov.lanvifen.ernie.tools.results.SegmentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instantiating entries and building their features, without injections.
 */
public class FeatureBuilderTest extends BuilderTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void plainEntryWritesHeaderAndFeatures() throws Exception {
        // A 5.2 m vehicle falls to the 5 m class of id 1, so the emitting check below yields
        // isEmitting 1; 50 samples of 100 counts give a total of 5000 and a peak of 100.
        FeatureBuilder builder = builder(id -> record(5.2, 50));
        builder.setEmittingCheck(record -> record.getVehicleInfo().getId() == 1);
        List<List<FeatureGroup>> monitored = new ArrayList<>();
        // The monitor's list starts with grossCounts, not with segment or classification.
        builder.setMonitor((record, features) -> monitored.add(features));
        List<String> rows = build(builder, new FoldEntry(1, "fold0", 11));

        Map<String, String> segment = group(rows, 1, "segment");
        assertEquals("fold0", segment.get("foldName"));
        // 7 and 2 come from the LaneImpl that record builds.
        assertEquals("7", segment.get("dataSourceId"));
        assertEquals("2", segment.get("rpmId"));
        Map<String, String> classification = group(rows, 1, "classification");
        assertEquals("0", classification.get("irregularscan"));
        assertEquals("1", classification.get("vehicleType"));
        assertEquals("1", classification.get("isEmitting"));
        assertEquals(5000, number(rows, 1, "grossCounts", "total"), 1e-9);
        assertEquals(100, number(rows, 1, "grossCounts", "peak"), 1e-9);
        assertEquals(3, rows.size());
        assertEquals(1, monitored.size());
        assertEquals("grossCounts", monitored.get(0).get(0).getName());
    }

    @Test
    public void rejectedEntriesWriteBadFoldWithTheirAudit() throws Exception {
        // The record's vehicle length is the cbpId, so cbpId 5 fails the precondition of more than
        // 8 m, 30 m matches no vehicle class, and 99 makes the source throw, whose message becomes
        // the audit.
        FeatureBuilder builder = builder(id -> {
            if (id == 99) {
                throw new Exception("Record 99 not found");
            }
            return record(id, 50);
        });
        FoldEntry precondition = new FoldEntry(1, "fold0", 5);
        precondition.setPrecondition(record -> record.getVehicleLength() > 8);
        List<String> rows = build(builder, precondition, new FoldEntry(2, "fold0", 30), new FoldEntry(3, "fold0", 99));

        assertEquals("Prerequisites failed", group(rows, 1, "badFold").get("audit"));
        assertEquals("Irregular Record", group(rows, 2, "badFold").get("audit"));
        assertEquals("Record 99 not found", group(rows, 3, "badFold").get("audit"));
        assertEquals("99", group(rows, 3, "badFold").get("cbpId"));
        assertEquals(3, rows.size());
    }

    @Test
    public void irregularRecordIsWrittenWhenAsked() throws Exception {
        FoldEntry entry = new FoldEntry(1, "fold0", 1);
        entry.setWriteIrregularRecords(true);
        // A 30 m vehicle matches no class, yet writeIrregularRecords lets its features through
        // with irregularscan 1 and no badFold row.
        List<String> rows = build(builder(id -> record(30, 50)), entry);

        assertEquals("1", group(rows, 1, "classification").get("irregularscan"));
        assertEquals("No vehicle class", group(rows, 1, "faults").get("recordFaults"));
        assertEquals(5000, number(rows, 1, "grossCounts", "total"), 1e-9);
        assertTrue(groups(rows, 1, "badFold").isEmpty());
    }

    @Test
    public void failingExtractorWritesFaultsAndBadFoldOrAnEmptyGroup() throws Exception {
        FoldEntry irregular = new FoldEntry(2, "fold0", 2);
        irregular.setWriteIrregularRecords(true);
        // Zero samples make grossCounts fail on both records: the regular entry gets a badFold row
        // and no grossCounts group, while the entry writing irregular records keeps an empty
        // grossCounts group and no badFold row.
        List<String> rows = build(builder(id -> record(5, 0)), new FoldEntry(1, "fold0", 1), irregular);

        assertEquals("grossCounts", group(rows, 1, "faults").get("failedFeatureExtractors"));
        assertEquals("No gamma samples", group(rows, 1, "badFold").get("audit"));
        assertTrue(groups(rows, 1, "grossCounts").isEmpty());
        assertEquals("grossCounts", group(rows, 2, "faults").get("failedFeatureExtractors"));
        assertTrue(group(rows, 2, "grossCounts").isEmpty());
        assertTrue(groups(rows, 2, "badFold").isEmpty());
    }

    @Test
    public void faultsAreCutAtACommaToAtMost256Characters() throws Exception {
        // Each fault is 8 characters, so 28 joined take 28 * 8 + 27 commas = 251; adding the 29th
        // would reach 260.
        List<String> faults = IntStream.range(0, 100).mapToObj(i -> String.format("fault %02d", i)).collect(Collectors.toList());
        analysis.getPreprocessors().add(record -> faults.forEach(record::addFault));
        FoldEntry entry = new FoldEntry(1, "fold0", 1);
        entry.setWriteIrregularRecords(true);
        List<String> rows = build(builder(id -> record(5, 50)), entry);

        // The last comma within 252 characters follows "fault 27".
        String expected = String.join(",", faults.subList(0, 28)) + ",...";
        assertEquals(255, expected.length());
        assertEquals(expected, group(rows, 1, "faults").get("recordFaults"));
    }

    @Test
    public void serializedResultsReadBack() throws Exception {
        FeatureBuilder builder = builder(id -> record(5, 50));
        builder.setSerializationDirectory(folder.getRoot());
        FoldEntry entry = new FoldEntry(1, "fold0", 12);
        entry.setSerializeResults(true);
        build(builder, entry);

        // The name joins fold name and cbpId 12, and the objects come back in the order they were
        // written: record, then segment info.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(folder.getRoot(), "fold0-12.ser")))) {
            Record record = (Record) in.readObject();
            assertEquals(50, record.getGamma().length);
            assertEquals(1, record.getVehicleInfo().getId());
            assertEquals("fold0", ((SegmentInfo) in.readObject()).get("foldName"));
        }
    }

    @Test
    public void duplicateRecordIsIndependent() throws Exception {
        Record record = record(5, 50);
        analysis.prepare(record);
        Record copy = new TaskInstantiate(new FoldEntry(1, "fold0", 1), builder(id -> record)).duplicateRecord(record);

        // Each change touches gamma, lane or faults, so the asserts show the copy shares none of
        // them with the original.
        copy.getGamma()[0] = 0;
        ((LaneImpl) copy.getLane()).setLaneWidth(1);
        copy.addFault("copy only");
        assertEquals(100, record.getGamma()[0], 0);
        assertEquals(3, ((LaneImpl) record.getLane()).getLaneWidth(), 0);
        assertTrue(record.getFaults().isEmpty());
        assertEquals(1, copy.getVehicleInfo().getId());
    }
}
