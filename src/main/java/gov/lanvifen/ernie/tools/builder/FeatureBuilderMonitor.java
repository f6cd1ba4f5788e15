package gov.lanvifen.ernie.tools.builder;

import gov.lanvifen.ernie.analysis.FeatureGroup;
import gov.lanvifen.ernie.data.Record;

import java.util.List;

/**
 * The caller's hook, called with each record whose features were written.
 */
public interface FeatureBuilderMonitor {

    void execute(Record record, List<FeatureGroup> features);
}
