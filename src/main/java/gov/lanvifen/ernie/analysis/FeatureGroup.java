/*
 * Holds a named set of feature values in insertion order and renders it as one tab-separated line.
 */
package gov.lanvifen.ernie.analysis;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named, ordered set of features.
 */
public class FeatureGroup implements Serializable {

    private final String name;
    /**
     * Insertion order fixes the column order, and setting a feature again replaces its value in
     * place.
     */
    private final Map<String, Object> features = new LinkedHashMap<>();

    public FeatureGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(String feature, Object value) {
        features.put(feature, value);
    }

    public Object get(String feature) {
        return features.get(feature);
    }

    /**
     * @return The written form: {@code name<TAB>feature=value<TAB>...}
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name);
        // A grossCounts group with total 5147 and peak 106 prints as
        // grossCounts<TAB>total=5147.0<TAB>peak=106.0.
        features.forEach((feature, value) -> text.append('\t').append(feature).append('=').append(value));
        return text.toString();
    }
}
