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

class ModelVisionQualificationRegistryTest {
    @TempDir
    Path dir;

    @Test
    void qualifiedEvidenceMatchesOnlyTheExactArtifact() throws IOException {
        var registry = parse(evidence(true, 1.0));
        assertEquals("llava-demo", registry.qualificationFor(descriptor("3".repeat(64))).orElseThrow().modelId());
        assertTrue(registry.qualificationFor(descriptor("5".repeat(64))).isEmpty());
        assertTrue(parse(evidence(false, 1.0)).qualificationFor(descriptor("3".repeat(64))).isEmpty());
    }

    @Test
    void contextLoaderCopiesMergeEqualRecordsAndRefuseConflicts() throws IOException {
        Path first = resource("first", evidence(true, 1.0));
        Path repeat = resource("repeat", evidence(true, 1.0));
        Path differing = resource("differing", evidence(false, 1.0));
        assertEquals(1, fromContextLoader(first, repeat).entries().size());
        assertThrows(ModelJarException.class, () -> fromContextLoader(first, differing));
    }

    @Test
    void qualifiedRecordFailingAGateIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> parse(evidence(true, 1.11)));
        assertThrows(ModelJarException.class, () -> parse(evidence(true, 1.0).replace("count=1", "count=-1")));
    }

    private static ModelVisionQualificationRegistry parse(String text) throws IOException {
        return ModelVisionQualificationRegistry.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private Path resource(String name, String text) throws IOException {
        Path file = dir.resolve(name).resolve(ModelVisionQualificationRegistry.RESOURCE);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return dir.resolve(name);
    }

    private static ModelVisionQualificationRegistry fromContextLoader(Path first, Path second) throws IOException {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (var loader = new URLClassLoader(new URL[] {first.toUri().toURL(), second.toUri().toURL()}, null)) {
            thread.setContextClassLoader(loader);
            return ModelVisionQualificationRegistry.fromClasspath();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static ModelJarDescriptor descriptor(String weightsSha) {
        return new ModelJarDescriptor("llava-demo", "gguf", "llama", Set.of("llava-1.5"),
                Set.of("image-understanding"), Set.of("rust-ffm"),
                List.of(new ModelArtifactFile("llava-demo.gguf", "weights", URI.create("https://example.org/w"),
                                weightsSha, 4000),
                        new ModelArtifactFile("mmproj.gguf", "vision-projector", URI.create("https://example.org/p"),
                                "4".repeat(64), 600)));
    }

    private static String evidence(boolean qualified, double totalRatio) {
        String v = "vision.0.";
        var text = new StringBuilder("selvelor.vision.schemaVersion=1\nselvelor.vision.count=1\n")
                .append(v).append("modelId=llava-demo\n").append(v).append("backendVersion=1.0\n")
                .append(v).append("report=https://example.org/report\n")
                .append(v).append("reportSha256=").append("1".repeat(64)).append('\n')
                .append(v).append("corpusSha256=").append("2".repeat(64)).append('\n')
                .append(v).append("tokenAgreement=0.995\n").append(v).append("integrationPassed=true\n")
                .append(v).append("qualified=").append(qualified).append('\n');
        String[][] files = {{"llava-demo.gguf", "weights", "3", "4000"}, {"mmproj.gguf", "vision-projector", "4", "600"}};
        for (int i = 0; i < 2; i++) {
            String f = v + "files." + i + ".";
            text.append(f).append("path=").append(files[i][0]).append('\n').append(f).append("role=")
                    .append(files[i][1]).append('\n').append(f).append("downloadUri=https://example.org/f\n")
                    .append(f).append("sha256=").append(files[i][2].repeat(64)).append('\n')
                    .append(f).append("sizeBytes=").append(files[i][3]).append('\n');
        }
        for (String dataset : List.of("vqav2", "textvqa")) {
            String d = v + dataset + ".";
            text.append(d).append("cases=32\n").append(d).append("blankCases=8\n").append(d)
                    .append("candidateScore=0.6\n").append(d).append("referenceScore=0.6\n")
                    .append(d).append("imageContribution=0.2\n");
        }
        for (int i = 0; i < 4; i++) {
            String f = v + "performance." + i + ".";
            text.append(f).append("dataset=").append(i < 2 ? "vqav2" : "textvqa").append('\n')
                    .append(f).append("caseId=case").append(i).append('\n').append(f).append("warmups=1\n")
                    .append(f).append("repetitions=3\n").append(f).append("prefillRatio=1.0\n")
                    .append(f).append("decodeRatio=1.0\n").append(f).append("totalRatio=")
                    .append(i == 3 ? totalRatio : 1.0).append('\n');
        }
        return text.toString();
    }
}
