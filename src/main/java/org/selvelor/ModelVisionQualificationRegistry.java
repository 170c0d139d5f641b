/*
 * Loads vision evidence from every copy of a fixed properties resource on the class path. Each
 * copy is parsed into ModelVisionQualification records, whose constructors perform the value
 * checks, and the records are merged by model id. Identical records from several resources
 * collapse into one, while differing records for the same id are rejected. Lookups return the
 * qualified entry, if any, whose evidence matches a descriptor.
 */
package org.selvelor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/// Verified-by-construction built-in vision evidence registry.
public final class ModelVisionQualificationRegistry {
    public static final String RESOURCE =
            "META-INF/selvelor/vision-qualifications-v1.properties";
    /**
     * Immutable, kept in parse or first-seen order, with unique model ids.
     */
    private final List<ModelVisionQualification> entries;

    ModelVisionQualificationRegistry(List<ModelVisionQualification> entries) {
        this.entries = List.copyOf(entries);
        // Uniqueness is checked on the argument, which holds the same elements as the copy; an id
        // listed twice in one resource fails here.
        if (entries.stream().map(ModelVisionQualification::modelId).distinct().count() != entries.size()) {
            throw new ModelJarException("Duplicate vision evidence identity");
        }
    }

    /**
     * Reads every resource of this name visible to the loader, so several jars can each contribute
     * evidence.
     */
    public static ModelVisionQualificationRegistry fromClasspath() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = context == null
                ? ModelVisionQualificationRegistry.class.getClassLoader() : context;
        Map<String, ModelVisionQualification> merged = new LinkedHashMap<>();
        try {
            Enumeration<URL> resources = loader.getResources(RESOURCE);
            while (resources.hasMoreElements()) {
                try (InputStream stream = resources.nextElement().openStream()) {
                    for (ModelVisionQualification entry : parse(stream).entries) {
                        // putIfAbsent keeps the first record for each id. A later record is
                        // tolerated only when it is equal in every component, so the same file
                        // shipped twice is harmless.
                        ModelVisionQualification previous = merged.putIfAbsent(
                                entry.modelId(), entry);
                        if (previous != null && !previous.equals(entry)) {
                            throw new ModelJarException("Conflicting vision evidence: " + entry.modelId());
                        }
                    }
                }
            }
        } catch (IOException failure) {
            // I/O failures are wrapped unchecked; parse and validation exceptions propagate
            // unchanged.
            throw new UncheckedIOException("Cannot read vision evidence", failure);
        }
        return new ModelVisionQualificationRegistry(List.copyOf(merged.values()));
    }

    /**
     * Only keys of the form vision.<index>.<field> below the count are read, and other keys are
     * ignored. Properties.load decodes the stream as ISO 8859-1.
     */
    public static ModelVisionQualificationRegistry parse(InputStream input) throws IOException {
        Properties properties = new Properties();
        properties.load(input);
        if (!text(properties, "selvelor.vision.schemaVersion").equals("1")) {
            throw new ModelJarException("Unsupported vision evidence schema");
        }
        int count = integer(properties, "selvelor.vision.count");
        // A count of zero yields an empty registry; the cap bounds the loop before any entry is
        // read.
        if (count < 0 || count > 10_000) {
            throw new ModelJarException("Invalid vision evidence count");
        }
        List<ModelVisionQualification> entries = new ArrayList<>();
        // With count 2, entries come from the prefixes vision.0. and vision.1.; a missing key
        // under either throws before the registry is built.
        for (int i = 0; i < count; i++) entries.add(entry(properties, "vision." + i + "."));
        return new ModelVisionQualificationRegistry(entries);
    }

    private static ModelVisionQualification entry(Properties p, String prefix) {
        return new ModelVisionQualification(text(p, prefix + "modelId"),
                text(p, prefix + "backendVersion"), URI.create(text(p, prefix + "report")),
                text(p, prefix + "reportSha256"), text(p, prefix + "corpusSha256"),
                files(p, prefix), datasets(p, prefix), number(p, prefix + "tokenAgreement"),
                performance(p, prefix), bool(p, prefix + "integrationPassed"),
                bool(p, prefix + "qualified"));
    }

    private static List<ModelArtifactFile> files(Properties p, String prefix) {
        List<ModelArtifactFile> files = new ArrayList<>();
        // Exactly two files are read, matching the record's two-file rule, so a files.2 entry
        // would be ignored.
        for (int i = 0; i < 2; i++) {
            String f = prefix + "files." + i + ".";
            files.add(new ModelArtifactFile(text(p, f + "path"), text(p, f + "role"),
                    URI.create(text(p, f + "downloadUri")), text(p, f + "sha256"),
                    Long.parseLong(text(p, f + "sizeBytes"))));
        }
        return files;
    }

    private static Map<String, ModelVisionQualification.Dataset> datasets(Properties p, String prefix) {
        Map<String, ModelVisionQualification.Dataset> datasets = new LinkedHashMap<>();
        for (String dataset : List.of("vqav2", "textvqa")) {
            String d = prefix + dataset + ".";
            datasets.put(dataset, new ModelVisionQualification.Dataset(
                    integer(p, d + "cases"), number(p, d + "candidateScore"),
                    number(p, d + "referenceScore"), integer(p, d + "blankCases"),
                    number(p, d + "imageContribution")));
        }
        return datasets;
    }

    private static List<ModelVisionQualification.Performance> performance(Properties p, String prefix) {
        List<ModelVisionQualification.Performance> performance = new ArrayList<>();
        // Reads four cases, indices 0 to 3, matching the record's required count.
        for (int i = 0; i < 4; i++) {
            String f = prefix + "performance." + i + ".";
            performance.add(new ModelVisionQualification.Performance(text(p, f + "dataset"),
                    text(p, f + "caseId"), integer(p, f + "warmups"),
                    integer(p, f + "repetitions"), number(p, f + "prefillRatio"),
                    number(p, f + "decodeRatio"), number(p, f + "totalRatio")));
        }
        return performance;
    }

    /**
     * Unqualified entries are skipped. Matching requires the alias to equal the model id and ids
     * are unique, so at most one entry can match.
     */
    public Optional<ModelVisionQualification> qualificationFor(ModelJarDescriptor descriptor) {
        return entries.stream()
                .filter(ModelVisionQualification::qualified)
                .filter(e -> e.matches(descriptor))
                .findFirst();
    }

    public List<ModelVisionQualification> entries() { return entries; }

    /**
     * Blank counts as missing, so every field is mandatory. Numeric parsing after this throws
     * NumberFormatException on malformed text rather than ModelJarException.
     */
    private static String text(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new ModelJarException("Missing vision evidence: " + key);
        }
        return value;
    }

    private static int integer(Properties p, String key) {
        return Integer.parseInt(text(p, key));
    }

    private static double number(Properties p, String key) {
        return Double.parseDouble(text(p, key));
    }

    private static boolean bool(Properties p, String key) {
        String value = text(p, key);
        // Only lowercase true or false is accepted. This is stricter than Boolean.parseBoolean,
        // which would read any other text as false.
        if (!value.equals("true") && !value.equals("false")) {
            throw new ModelJarException("Invalid vision evidence boolean: " + key);
        }
        return Boolean.parseBoolean(value);
    }
}
