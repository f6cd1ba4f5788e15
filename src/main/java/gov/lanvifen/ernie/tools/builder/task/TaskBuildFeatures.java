/*
 * Builds and writes the features for one fold entry whose record is already set. It prepares the
 * record, then runs every feature extractor followed by the fallback extractors. If the record is
 * bad or any extractor failed, it writes a faults row before writing the features. It then
 * optionally queues serialization, notifies the monitor and audits success. Any exception instead
 * audits the extractor failure messages and writes the entry as a bad fold. The constructor takes
 * a reference on the entry, and run() releases that same reference.
 */
package gov.lanvifen.ernie.tools.builder.task;

import gov.lanvifen.ernie.Analysis;
import gov.lanvifen.ernie.analysis.AnalysisException;
import gov.lanvifen.ernie.analysis.FeatureExtractor;
import gov.lanvifen.ernie.analysis.FeatureGroup;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.tools.builder.FeatureBuilder;
import gov.lanvifen.ernie.tools.builder.FeatureBuilderMonitor;
import gov.lanvifen.ernie.tools.builder.FoldEntry;
import gov.lanvifen.ernie.tools.results.FaultsInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Task the builds features
 *
 */
public class TaskBuildFeatures implements Runnable {

    /**
     * Cleared at the end of run(), after the reference has been released.
     */
    FoldEntry entry;

    private final FeatureBuilder featureBuilder;

    /**
     * Constructor
     *
     * @param entry The fold entry that has all the information to build
     * features
     * @param featureBuilder The feature builder that controls the fold builder
     */
    TaskBuildFeatures(FoldEntry entry, FeatureBuilder featureBuilder) {
        this.featureBuilder = featureBuilder;
        this.entry = entry;
        // run() releases this reference through steal(), which adds none of its own. If the task
        // never runs, the reference is never released.
        entry.reference();
    }

    @Override
    public void run() {
        // Whatever the outcome, close() unreferences the entry when this block exits.
        try (TaskEntryReference tr = TaskEntryReference.steal(entry)) {

            // Declared outside the inner try so that the catch block can audit these failures.
            List<Throwable> extractionFailures = new ArrayList<>();

            try {
                Analysis analysis = featureBuilder.getAnalysis();

                entry.getLogger().log(Level.FINE, String.format("Building features for record %d (seq. id %d)", entry.getCbpId(), entry.getId()));
                Record record = entry.getRecord();
                // Feature groups are added in this order: primary extractors first, then
                // fallbacks.
                Collection<FeatureExtractor> featureExtractors = Stream.concat(analysis.getFeatureExtractors().stream(),
                        analysis.getFallbackExtractors().stream()).collect(Collectors.toList());

                entry.getLogger().log(Level.FINER, "Preparing record");
                try {
                    // A preparation failure is tolerated only when irregular records are written.
                    // Otherwise it goes to the outer catch and the entry becomes a bad fold.
                    analysis.prepare(record);
                } catch (AnalysisException ex) {
                    if (!entry.isWriteIrregularRecords()) {
                        throw ex;
                    }
                }

                List<FeatureGroup> features = new ArrayList<>();
                List<String> failedExtractors = new ArrayList<>();
                // A failing extractor does not stop the remaining ones.
                for (FeatureExtractor featureExtractor : featureExtractors) {
                    try {
                        entry.getLogger().log(Level.FINEST, "Build features for {0}", featureExtractor.getClass().getName());
                        features.add(featureExtractor.compute(record));
                    } catch (Exception ex) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        ex.printStackTrace(pw);
                        entry.getLogger().log(Level.FINE, "Building features for " + featureExtractor.getName() + " failed:\n" + sw.toString());

                        failedExtractors.add(featureExtractor.getName());
                        extractionFailures.add(ex);

                        // Irregular records still get an empty feature group for the failed extractor.
                        if (entry.isWriteIrregularRecords()) {
                            features.add(featureExtractor.newFeatures());
                        }
                    }
                }

                // The faults row uses the same entry id as the features row and is written first.
                if (record.bad() || failedExtractors.size() > 0) {
                    FaultsInfo fi = new FaultsInfo(FaultsInfo.FAULTS_INFO_DESCRIPTION);
                    fi.setFoldName(entry.getFoldName());

                    // Keeps at most 252 characters, cut at a comma (or at 252 when none comes
                    // that early), then appends ",...". The
                    // result therefore never exceeds 256 characters. For example, a 300-character
                    // list whose commas lie at 240 and 260 becomes its first 240 characters plus
                    // ",...".
                    Function<String, String> truncateResult = text -> {
                        if (text.length() > 256) {
                            int lastComma = text.lastIndexOf(",");
                            while (lastComma > 252) {
                                lastComma = text.lastIndexOf(",", lastComma - 1);
                            }

                            text = text.substring(0, lastComma < 0 ? 252 : lastComma) + ",...";
                        }
                        return text;
                    };

                    // Each list is truncated on its own. A record with no bad reasons yields an
                    // empty string.
                    fi.setRecordFaults(truncateResult.apply(String.join(",", record.getBadReasons())));
                    fi.setFailedFeatureExtractors(truncateResult.apply(String.join(",", failedExtractors)));

                    List<FeatureGroup> failures = new ArrayList<>();
                    failures.add(fi);
                    // Blocks until the writer accepts, polling every 500 ms. An interrupt rejects
                    // the entry, and the flag is kept.
                    while (!featureBuilder.writeFeatures(entry.getId(), failures)) {
                        // Wait and try again.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            // Rethrowing reaches the outer catch, so an interrupted write ends in
                            // writeBadFold.
                            throw ex;
                        }
                    }
                }

                // By this point the faults row has already been written. The entry therefore gets
                // both that row and a bad-fold write, and this message is only logged.
                if (extractionFailures.size() > 0 && !entry.isWriteIrregularRecords()) {
                    throw new Exception("Skip to logging extraction failures");
                }

                entry.getLogger().log(Level.FINER, "Write features");
                // When irregular records are written, this list may contain empty groups that
                // stand in for failed extractors.
                while (!featureBuilder.writeFeatures(entry.getId(), features)) {
                    // Wait and try again.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw ex;
                    }
                }

                // Serialization runs as a separate task on the execution manager, so it does not
                // delay this one.
                if (entry.isSerializeResults()) {
                    //Serialize the record and results if requested.
                    featureBuilder.getExecutionManager().submit(new TaskSerializeResults(entry, entry.getRecord(), featureBuilder));
                }

                FeatureBuilderMonitor monitor = featureBuilder.getMonitor();
                // The monitor is optional and only sees records whose features were written.
                if (monitor != null) {
                    monitor.execute(record, features);
                }

                // Recorded only after every write above has succeeded.
                entry.getAudit().add("Success");
            } catch (Exception ex) {
                entry.getLogger().log(Level.WARNING, "Build features failed", ex);
                // Each extractor failure is audited by its message, or by toString() when the
                // message is null. The exception caught here is only logged.
                for (Throwable fex : extractionFailures) {
                    String message = fex.getMessage();
                    if (message == null) {
                        message = fex.toString();
                    }
                    entry.getAudit().add(message);
                }
                featureBuilder.writeBadFold(entry);
            }
        }

        // Drops the entry so this task no longer holds it once its reference is gone.
        entry = null;
    }
}
