/*
 * Validates and holds one model's vision evidence. The constructors of the record and its two
 * nested records reject evidence whose shape, digests or scores fall outside the checked ranges,
 * so every instance already satisfies them. A true qualified flag is accepted only when every
 * accuracy and latency gate holds. matches then ties the evidence to a jar descriptor by alias,
 * format, features, backend and the exact files.
 */
package org.selvelor;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/// Immutable vision evidence for one retained text/projector pair.
public record ModelVisionQualification(
        String modelId,
        String backendVersion,
        URI report,
        String reportSha256,
        String corpusSha256,
        List<ModelArtifactFile> files,
        Map<String, Dataset> datasets,
        double tokenAgreement,
        List<Performance> performance,
        boolean integrationPassed,
        boolean qualified) {

    /// One corpus result.
    public record Dataset(
            int cases,
            double candidateScore,
            double referenceScore,
            int blankCases,
            double imageContribution) {
        /**
         * Coverage is fixed: each corpus must report exactly 32 cases, 8 of them blank, and both
         * scores must lie in [0,1].
         */
        public Dataset {
            if (cases != 32 || blankCases != 8) {
                throw new IllegalArgumentException("Vision corpus coverage differs");
            }
            unit(candidateScore);
            unit(referenceScore);
            // Image contribution may be negative down to -1.0 but must be finite; NaN is caught by
            // the isFinite check, since Math.abs(NaN) > 1.0 is false.
            if (!Double.isFinite(imageContribution) || Math.abs(imageContribution) > 1.0) {
                throw new IllegalArgumentException("Invalid image contribution");
            }
        }
    }

    /// One warmed latency case.
    public record Performance(
            String dataset,
            String caseId,
            int warmups,
            int repetitions,
            double prefillRatio,
            double decodeRatio,
            double totalRatio) {
        /**
         * Each case needs one of the two dataset names, a non-blank id, at least one warmup and at
         * least three repetitions.
         */
        public Performance {
            if (!Set.of("vqav2", "textvqa").contains(dataset) || caseId == null || caseId.isBlank()
                    || warmups < 1 || repetitions < 3) {
                throw new IllegalArgumentException("Invalid vision performance coverage");
            }
            // Ratios must be finite and strictly positive, so a zero or negative ratio is rejected
            // here instead of passing the 1.10 gate.
            for (double value : new double[] {prefillRatio, decodeRatio, totalRatio}) {
                if (!Double.isFinite(value) || value <= 0.0) {
                    throw new IllegalArgumentException("Invalid vision latency ratio");
                }
            }
        }

        /**
         * A case passes only when prefill, decode and total all stay at or under 1.10; for
         * example, ratios 1.08, 1.05 and 1.11 fail on total alone.
         */
        boolean passed() {
            return prefillRatio <= 1.10 && decodeRatio <= 1.10 && totalRatio <= 1.10;
        }
    }

    public ModelVisionQualification {
        if (modelId == null || modelId.isBlank() || backendVersion == null || backendVersion.isBlank()) {
            throw new IllegalArgumentException("Model and backend identities required");
        }
        Objects.requireNonNull(report, "report");
        if (!report.isAbsolute()) {
            throw new IllegalArgumentException("Absolute report URI required");
        }
        digest(reportSha256);
        digest(corpusSha256);
        // The copy makes the list immutable. The checks then need two entries with distinct paths
        // whose roles are exactly weights and vision-projector.
        files = List.copyOf(files);
        if (files.size() != 2
                || files.stream().map(ModelArtifactFile::path).distinct().count() != 2
                || !files.stream().map(ModelArtifactFile::role).collect(Collectors.toSet())
                        .equals(Set.of("weights", "vision-projector"))) {
            throw new IllegalArgumentException("Exactly one text GGUF and one vision projector required");
        }
        datasets = Map.copyOf(datasets);
        if (!datasets.keySet().equals(Set.of("vqav2", "textvqa"))) {
            throw new IllegalArgumentException("Both vision datasets required");
        }
        unit(tokenAgreement);
        performance = List.copyOf(performance);
        // Every case's dataset is already one of the two names, so exactly two vqav2 cases among
        // four forces the other two to be textvqa.
        if (performance.size() != 4
                || performance.stream().map(Performance::caseId).distinct().count() != 4
                || performance.stream().filter(p -> p.dataset().equals("vqav2")).count() != 2) {
            throw new IllegalArgumentException("Four distinct performance cases across both datasets required");
        }
        // Unqualified evidence skips these gates. Qualified evidence needs a passed integration,
        // token agreement of at least 0.99, the per-corpus score floors, vqav2 image contribution
        // of at least 0.05, no corpus trailing its reference by more than 0.005, and every latency
        // case passing.
        if (qualified && (!integrationPassed || tokenAgreement < 0.99
                || datasets.get("vqav2").candidateScore() < 0.50
                || datasets.get("textvqa").candidateScore() < 0.20
                || datasets.get("vqav2").imageContribution() < 0.05
                || datasets.values().stream().anyMatch(d ->
                        d.referenceScore() - d.candidateScore() > 0.005 + 1e-12)
                || performance.stream().anyMatch(p -> !p.passed()))) {
            throw new IllegalArgumentException("Qualified vision evidence must pass every registered gate");
        }
    }

    /**
     * Every condition must hold. Files are compared as identity maps, so list order does not
     * matter, but each path's digest, size and role must agree.
     */
    public boolean matches(ModelJarDescriptor descriptor) {
        return modelId.equals(descriptor.alias())
                && descriptor.format().equals("gguf")
                && descriptor.architecture().equals("llama")
                && descriptor.features().contains("llava-1.5")
                && descriptor.capabilities().contains("image-understanding")
                && descriptor.supportsBackend("rust-ffm")
                && identity(files).equals(identity(descriptor.files()));
    }

    /**
     * Keys by path. Collectors.toMap throws IllegalStateException on a repeated path, so a
     * descriptor listing a path twice makes matching throw rather than return false.
     */
    private static Map<String, String> identity(List<ModelArtifactFile> files) {
        return files.stream().collect(Collectors.toMap(ModelArtifactFile::path,
                f -> f.sha256() + ":" + f.sizeBytes() + ":" + f.role()));
    }

    private static void unit(double value) {
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException("Score must be in [0,1]");
        }
    }

    /**
     * Accepts only 64 lowercase hex characters; uppercase digests are rejected.
     */
    private static void digest(String value) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("SHA-256 required");
        }
    }
}
