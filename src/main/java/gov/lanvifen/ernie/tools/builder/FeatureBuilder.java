package gov.lanvifen.ernie.tools.builder;

import gov.lanvifen.ernie.Analysis;
import gov.lanvifen.ernie.analysis.AnalysisPreprocessor;
import gov.lanvifen.ernie.analysis.FeatureExtractor;
import gov.lanvifen.ernie.analysis.FeatureGroup;
import gov.lanvifen.ernie.data.Record;
import gov.lanvifen.ernie.data.RecordSource;
import gov.lanvifen.ernie.tools.builder.injection.ExtractionInjector;
import gov.lanvifen.ernie.tools.builder.injection.Injector;
import gov.lanvifen.ernie.tools.builder.task.TaskInstantiate;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Builds the feature rows of fold entries. Each entry's record is fetched, manipulated and
 * prepared by the tasks on the builder's executor; the rows they write are queued and printed,
 * one row per feature group: {@code id<TAB>group}.
 */
public class FeatureBuilder {

    private final Analysis analysis;
    private final RecordSource recordSource;
    private final PrintStream out;
    private final List<AnalysisPreprocessor> preprocessors = new ArrayList<>();
    private final List<FeatureExtractor> infoExtractors = new ArrayList<>();
    private final ExecutorService executionManager = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private final BlockingQueue<String> rows = new ArrayBlockingQueue<>(1000);
    private Predicate<Record> emittingCheck;
    private FeatureBuilderMonitor monitor;
    private File serializationDirectory = new File(".");

    /**
     * @param analysis The analysis that prepares records and computes their features
     * @param recordSource The store of real records
     * @param out Where the rows are printed
     */
    public FeatureBuilder(Analysis analysis, RecordSource recordSource, PrintStream out) {
        this.analysis = analysis;
        this.recordSource = recordSource;
        this.out = out;
    }

    /**
     * Builds the rows of every entry, and returns once all of them are written. The builder's
     * executor is shut down at the end.
     *
     * @param entries The fold entries
     * @throws InterruptedException When interrupted while waiting
     */
    public void build(List<FoldEntry> entries) throws InterruptedException {
        for (FoldEntry entry : entries) {
            executionManager.submit(new TaskInstantiate(entry, this));
        }
        while (!entries.stream().allMatch(FoldEntry::isComplete)) {
            print(rows.poll(100, TimeUnit.MILLISECONDS));
        }
        executionManager.shutdown();
        // A task may still be writing a bad fold after its entry completed.
        do {
            print(rows.poll());
        } while (!executionManager.awaitTermination(100, TimeUnit.MILLISECONDS));
        print(rows.poll());
    }

    private void print(String piece) {
        for (; piece != null; piece = rows.poll()) {
            out.print(piece);
        }
    }

    /**
     * Offers the rows of an entry's groups, as one piece, to the queue.
     *
     * @param id The entry's id
     * @param features The groups, one row each
     * @return false when the queue is full
     */
    public boolean writeFeatures(long id, List<FeatureGroup> features) {
        StringBuilder piece = new StringBuilder();
        for (FeatureGroup group : features) {
            piece.append(id).append('\t').append(group).append('\n');
        }
        return rows.offer(piece.toString());
    }

    /**
     * Writes the "badFold" row of a rejected entry, with its audit, retrying until it is accepted
     * or the thread is interrupted.
     *
     * @param entry The rejected entry
     */
    public void writeBadFold(FoldEntry entry) {
        FeatureGroup badFold = new FeatureGroup("badFold");
        badFold.set("fold", entry.getFoldName());
        badFold.set("cbpId", entry.getCbpId());
        badFold.set("audit", String.join(",", entry.getAudit()));
        while (!writeFeatures(entry.getId(), List.of(badFold)) && !Thread.currentThread().isInterrupted()) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
        }
    }

    public Injector createInjector(Logger logger, Random rand) {
        return new Injector(this, logger, rand);
    }

    public ExtractionInjector createExtractionInjector(Logger logger, Random rand) {
        return new ExtractionInjector(logger, rand);
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    public RecordSource getRecordSource() {
        return recordSource;
    }

    /**
     * @return The preprocessors that replace the analysis's preparation before an injection;
     * empty, the analysis prepares
     */
    public List<AnalysisPreprocessor> getPreprocessors() {
        return preprocessors;
    }

    /**
     * @return The extractors whose groups join an entry's header row
     */
    public List<FeatureExtractor> getInfoExtractors() {
        return infoExtractors;
    }

    public ExecutorService getExecutionManager() {
        return executionManager;
    }

    public Predicate<Record> getEmittingCheck() {
        return emittingCheck;
    }

    /**
     * @param emittingCheck Tells whether a record holds an emitting source; null skips the check
     */
    public void setEmittingCheck(Predicate<Record> emittingCheck) {
        this.emittingCheck = emittingCheck;
    }

    public FeatureBuilderMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(FeatureBuilderMonitor monitor) {
        this.monitor = monitor;
    }

    public File getSerializationDirectory() {
        return serializationDirectory;
    }

    public void setSerializationDirectory(File serializationDirectory) {
        this.serializationDirectory = serializationDirectory;
    }
}
