/*
 * Loads classification evidence from schema-v2 properties resources. `fromClasspath` reads every
 * copy of the resource the loader can see and parses each through `parse`. It merges the entries
 * by modelId, keeping identical duplicates once and failing on conflicting ones, then sorts them
 * by modelId. `parse` only maps indexed keys to values and bounds the counts; the semantic checks
 * happen in the record constructors, which throw IllegalArgumentException. `qualificationFor`
 * returns the qualified entry that matches a descriptor.
 */
package org.selvelor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/** Strict schema-v2 classification evidence, kept separate from embedding attestations. */
public final class ModelClassificationQualificationRegistry {
    public static final String RESOURCE =
            "META-INF/selvelor/classification-qualifications-v2.properties";
    private final List<ModelClassificationQualification> entries;

    /**
     * Package-private; the list is copied, so the registry is immutable once built.
     */
    ModelClassificationQualificationRegistry(List<ModelClassificationQualification> entries) {
        this.entries = List.copyOf(entries);
    }

    /**
     * The thread's context loader may be null; the overload handles that case.
     */
    public static ModelClassificationQualificationRegistry fromClasspath() {
        return fromClasspath(Thread.currentThread().getContextClassLoader());
    }

    public static ModelClassificationQualificationRegistry fromClasspath(ClassLoader loader) {
        ClassLoader resolved = loader == null
                ? ModelClassificationQualificationRegistry.class.getClassLoader()
                : loader;
        Map<String, ModelClassificationQualification> merged = new LinkedHashMap<>();
        try {
            // `getResources` returns every match on the classpath, so several jars can each
            // contribute evidence.
            Enumeration<URL> resources = resolved.getResources(RESOURCE);
            while (resources.hasMoreElements()) {
                try (InputStream stream = resources.nextElement().openStream()) {
                    for (ModelClassificationQualification entry : parse(stream).entries()) {
                        // Relies on record equality across all components: an identical repeat
                        // from another jar is ignored, while a differing entry for the same
                        // modelId aborts loading.
                        var prior = merged.putIfAbsent(entry.modelId(), entry);
                        if (prior != null && !prior.equals(entry)) {
                            throw new ModelJarException("Conflicting classification evidence: " + entry.modelId());
                        }
                    }
                }
            }
        } catch (IOException failure) {
            // I/O failures are rethrown unchecked with the resource name attached.
            throw new UncheckedIOException("Cannot read " + RESOURCE, failure);
        }
        // Sorting by modelId makes the entry order independent of classpath order.
        return new ModelClassificationQualificationRegistry(merged.values().stream()
                .sorted(Comparator.comparing(ModelClassificationQualification::modelId)).toList());
    }

    public static ModelClassificationQualificationRegistry parse(InputStream stream) throws IOException {
        Properties p = new Properties();
        p.load(Objects.requireNonNull(stream, "stream"));
        // The schema version is checked before anything else; keys the parser does not ask for are
        // ignored.
        if (!"2".equals(p.getProperty("selvelor.classification.schemaVersion"))) {
            throw new ModelJarException("Classification evidence requires schemaVersion 2");
        }
        List<ModelClassificationQualification> entries = new ArrayList<>();
        // Every count is capped to bound the loop sizes; a count of 0 yields an empty registry.
        int count = count(p, "selvelor.classification.count", 10_000);
        for (int i = 0; i < count; i++) {
            String prefix = "classification." + i + ".";
            List<ModelArtifactFile> files = new ArrayList<>();
            // A file count of 0 or 1 passes this cap, but the record constructor then rejects it.
            int n = count(p, prefix + "files.count", 1_000);
            for (int j = 0; j < n; j++) {
                String f = prefix + "files." + j + ".";
                files.add(new ModelArtifactFile(text(p, f + "path"), text(p, f + "role"),
                        URI.create(text(p, f + "downloadUri")), text(p, f + "sha256"),
                        Long.parseLong(text(p, f + "sizeBytes"))));
            }
            Map<String, Double> quality = new LinkedHashMap<>();
            // Keys come from the metric catalog, so the file must hold all 56 quality and all 56
            // oracle values; any missing key throws ModelJarException.
            for (String metric : ModelClassificationQualification.qualityMetrics()) {
                quality.put(metric, number(p, prefix + "quality." + metric));
            }
            Map<String, Double> oracleQuality = new LinkedHashMap<>();
            for (String metric : ModelClassificationQualification.qualityMetrics()) {
                oracleQuality.put(metric, number(p, prefix + "oracleQuality." + metric));
            }
            Map<String, Integer> cohortCases = new LinkedHashMap<>();
            for (String cohort : ModelClassificationQualification.requiredCohortCases().keySet()) {
                // Only the required cohorts are read, so extra cohort keys are ignored; each value
                // must still equal the required total in the constructor.
                cohortCases.put(cohort, count(p, prefix + "cohortCases." + cohort, 10_000_000));
            }
            List<ModelClassificationQualification.PerformanceBucket> performance = new ArrayList<>();
            int performanceCount = count(p, prefix + "performance.count", 10_000);
            for (int j = 0; j < performanceCount; j++) {
                String f = prefix + "performance." + j + ".";
                // The pair is capped at 1,000 here, while the bucket constructor additionally
                // requires it to be at least 1.
                performance.add(new ModelClassificationQualification.PerformanceBucket(
                        count(p, f + "pair", 1_000), text(p, f + "shape"),
                        count(p, f + "samples", 1_000_000), number(p, f + "throughputRatio"),
                        number(p, f + "p95LatencyRatio")));
            }
            entries.add(new ModelClassificationQualification(
                    text(p, prefix + "modelId"), text(p, prefix + "backend"),
                    text(p, prefix + "backendVersion"), URI.create(text(p, prefix + "report")),
                    text(p, prefix + "reportSha256"), files, quality,
                    number(p, prefix + "maximumOracleQualityLoss"), oracleQuality, cohortCases,
                    count(p, prefix + "inferenceErrors", 10_000_000),
                    bool(p, prefix + "numericalParityPassed"), performance,
                    bool(p, prefix + "releasedRuntimeVerified"), bool(p, prefix + "qualified")));
        }
        // Within a single resource even identical repeats of a modelId are rejected, unlike the
        // merge across resources.
        if (entries.stream().map(ModelClassificationQualification::modelId).distinct().count()
                != entries.size()) {
            throw new ModelJarException("Duplicate classification model identity");
        }
        return new ModelClassificationQualificationRegistry(entries);
    }

    public List<ModelClassificationQualification> entries() {
        return entries;
    }

    /**
     * `matches` requires the modelId to equal the descriptor alias, and modelIds are unique, so at
     * most one entry can match.
     */
    public Optional<ModelClassificationQualification> qualificationFor(ModelJarDescriptor descriptor) {
        return entries.stream().filter(ModelClassificationQualification::qualified)
                .filter(entry -> entry.matches(descriptor)).findFirst();
    }

    private static String text(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new ModelJarException("Missing classification evidence: " + key);
        }
        return value;
    }

    private static double number(Properties p, String key) {
        // Malformed numbers surface as NumberFormatException rather than ModelJarException; "NaN"
        // parses, but the constructors' finiteness checks reject it.
        return Double.parseDouble(text(p, key));
    }

    private static int count(Properties p, String key, int maximum) {
        // Values must be integers in [0, maximum]; non-integer text throws NumberFormatException.
        int value = Integer.parseInt(text(p, key));
        if (value < 0 || value > maximum) {
            throw new ModelJarException("Invalid classification evidence count: " + key);
        }
        return value;
    }

    private static boolean bool(Properties p, String key) {
        String value = text(p, key);
        // Only exact lowercase literals are accepted, so "TRUE" or "yes" is rejected instead of
        // becoming false.
        if (!value.equals("true") && !value.equals("false")) {
            throw new ModelJarException("Invalid classification evidence boolean: " + key);
        }
        return Boolean.parseBoolean(value);
    }
}
