package org.selvelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelClassificationQualificationRegistryTest {
    private static final String SHA = "a".repeat(64);

    @TempDir
    Path dir;

    @Test
    void qualifiedEvidenceMatchesOnlyTheExactArtifact() throws IOException {
        var registry = parse(evidence("gliner2-base", true, 1.0));
        var qualification = registry.qualificationFor(descriptor("gliner2-base", SHA)).orElseThrow();
        assertEquals(10_027, qualification.qualityCases());
        assertTrue(registry.qualificationFor(descriptor("gliner2-base", "b".repeat(64))).isEmpty());
        assertTrue(parse(evidence("gliner2-base", false, 1.0))
                .qualificationFor(descriptor("gliner2-base", SHA)).isEmpty());
    }

    @Test
    void classpathCopiesMergeEqualRecordsAndRefuseConflicts() throws IOException {
        Path first = resource("first", evidence("gliner2-base", true, 1.0));
        Path repeat = resource("repeat", evidence("gliner2-base", true, 1.0));
        Path differing = resource("differing", evidence("gliner2-base", false, 1.0));
        try (var loader = loader(first, repeat)) {
            assertEquals(1, ModelClassificationQualificationRegistry.fromClasspath(loader).entries().size());
        }
        try (var loader = loader(first, differing)) {
            assertThrows(ModelJarException.class,
                    () -> ModelClassificationQualificationRegistry.fromClasspath(loader));
        }
    }

    @Test
    void qualifiedRecordFailingAGateIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> parse(evidence("gliner2-base", true, 0.79)));
        assertThrows(ModelJarException.class, () -> parse("selvelor.classification.schemaVersion=1\n"));
    }

    private static ModelClassificationQualificationRegistry parse(String text) throws IOException {
        return ModelClassificationQualificationRegistry.parse(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private Path resource(String name, String text) throws IOException {
        Path file = dir.resolve(name).resolve(ModelClassificationQualificationRegistry.RESOURCE);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return dir.resolve(name);
    }

    private static URLClassLoader loader(Path... roots) throws IOException {
        URL[] urls = new URL[roots.length];
        for (int i = 0; i < roots.length; i++) {
            urls[i] = roots[i].toUri().toURL();
        }
        return new URLClassLoader(urls, null);
    }

    private static ModelJarDescriptor descriptor(String alias, String weightsSha) {
        return new ModelJarDescriptor(alias, "safetensors", "gliner2", Set.of(), Set.of(), Set.of("rust-ffm"),
                List.of(new ModelArtifactFile("model.safetensors", "weights", URI.create("https://example.org/m"),
                                weightsSha, 10),
                        new ModelArtifactFile("tokenizer.json", "tokenizer", URI.create("https://example.org/t"),
                                SHA, 5)));
    }

    private static String evidence(String modelId, boolean qualified, double firstThroughputRatio) {
        String c = "classification.0.";
        var text = new StringBuilder("selvelor.classification.schemaVersion=2\nselvelor.classification.count=1\n")
                .append(c).append("modelId=").append(modelId).append('\n')
                .append(c).append("backend=rust-ffm\n").append(c).append("backendVersion=1.0\n")
                .append(c).append("report=https://example.org/report\n")
                .append(c).append("reportSha256=").append(SHA).append('\n')
                .append(c).append("files.count=2\n")
                .append(c).append("files.0.path=model.safetensors\n").append(c).append("files.0.role=weights\n")
                .append(c).append("files.0.downloadUri=https://example.org/m\n")
                .append(c).append("files.0.sha256=").append(SHA).append('\n').append(c).append("files.0.sizeBytes=10\n")
                .append(c).append("files.1.path=tokenizer.json\n").append(c).append("files.1.role=tokenizer\n")
                .append(c).append("files.1.downloadUri=https://example.org/t\n")
                .append(c).append("files.1.sha256=").append(SHA).append('\n').append(c).append("files.1.sizeBytes=5\n")
                .append(c).append("maximumOracleQualityLoss=0.001\n")
                .append(c).append("inferenceErrors=0\n").append(c).append("numericalParityPassed=true\n")
                .append(c).append("releasedRuntimeVerified=true\n").append(c).append("qualified=").append(qualified)
                .append('\n');
        for (String metric : ModelClassificationQualification.qualityMetrics()) {
            text.append(c).append("quality.").append(metric).append("=0.9\n")
                    .append(c).append("oracleQuality.").append(metric).append("=0.901\n");
        }
        ModelClassificationQualification.requiredCohortCases().forEach((cohort, cases) ->
                text.append(c).append("cohortCases.").append(cohort).append('=').append(cases).append('\n'));
        int row = 0;
        for (int pair = 1; pair <= 3; pair++) {
            for (String shape : ModelClassificationQualification.performanceShapes()) {
                String f = c + "performance." + row + ".";
                text.append(f).append("pair=").append(pair).append('\n').append(f).append("shape=").append(shape)
                        .append('\n').append(f).append("samples=30\n").append(f).append("p95LatencyRatio=1.0\n")
                        .append(f).append("throughputRatio=").append(row++ == 0 ? firstThroughputRatio : 1.0)
                        .append('\n');
            }
        }
        return text.append(c).append("performance.count=").append(row).append('\n').toString();
    }
}
