/*
 * Holds one model's classification-quality and performance evidence for a GLiNER2 binding, and
 * checks all of it in the compact constructor. Collections are copied first and then checked:
 * required metric and cohort coverage, an oracle-loss figure re-derived from the paired metrics,
 * and unique performance buckets. The qualification gates apply only when `qualified` is true. The
 * static catalogs `qualityMetrics`, `requiredCohortCases` and `performanceShapes` set the coverage
 * the constructor demands, and the registry parser uses them to decide which keys to read.
 * `matches` ties the evidence to a model jar descriptor by alias, format and exact file identity.
 */
package org.selvelor;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Separate class-label accuracy plus registered performance evidence for a GLiNER2 binding.
 */
public record ModelClassificationQualification(
        String modelId,
        String backend,
        String backendVersion,
        URI report,
        String reportSha256,
        List<ModelArtifactFile> files,
        Map<String, Double> quality,
        // Must equal the largest per-metric drop from oracleQuality to quality.
        double maximumOracleQualityLoss,
        Map<String, Double> oracleQuality,
        Map<String, Integer> cohortCases,
        int inferenceErrors,
        boolean numericalParityPassed,
        List<PerformanceBucket> performance,
        boolean releasedRuntimeVerified,
        boolean qualified) {

    /** Throughput and p95 latency ratios for one measurement pair and input shape. */
    public record PerformanceBucket(
            int pair,
            String shape,
            int samples,
            double throughputRatio,
            double p95LatencyRatio) {
        /**
         * Rejects a pair or sample count below 1 and any ratio that is non-finite or not positive,
         * so `passed()` never sees NaN or a zero ratio.
         */
        public PerformanceBucket {
            if (pair < 1 || samples < 1) {
                throw new IllegalArgumentException("positive pair and sample count required");
            }
            shape = text(shape, "shape");
            if (!Double.isFinite(throughputRatio) || throughputRatio <= 0
                    || !Double.isFinite(p95LatencyRatio) || p95LatencyRatio <= 0) {
                throw new IllegalArgumentException("performance ratios must be finite and positive");
            }
        }

        /**
         * All three thresholds must hold. For example, 30 samples with throughput 0.80 and p95
         * ratio 1.50 passes, while 29 samples fails whatever the ratios are.
         */
        public boolean passed() {
            return samples >= 30 && throughputRatio >= 0.80 && p95LatencyRatio <= 1.50;
        }
    }

    /**
     * Each collection is copied before it is checked, so later changes to the caller's lists or
     * maps cannot alter a validated record; `List.copyOf` and `Map.copyOf` also throw
     * NullPointerException on null elements, keys or values.
     */
    public ModelClassificationQualification {
        modelId = text(modelId, "modelId");
        backend = text(backend, "backend");
        // Only the exact string "rust-ffm" is accepted; any other backend throws.
        if (!backend.equals("rust-ffm")) {
            throw new IllegalArgumentException("unsupported classification backend");
        }
        backendVersion = text(backendVersion, "backendVersion");
        report = Objects.requireNonNull(report, "report");
        // An absolute URI carries a scheme, so a relative reference such as a bare path is
        // rejected.
        if (!report.isAbsolute()) {
            throw new IllegalArgumentException("report must be an absolute URI");
        }
        reportSha256 = text(reportSha256, "reportSha256");
        // Exactly 64 lowercase hex characters; uppercase digits or surrounding whitespace fail,
        // because `text` does not strip.
        if (!reportSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("report digest must be SHA-256");
        }
        files = List.copyOf(files);
        // Needs at least two files with pairwise distinct paths; distinct paths also keep
        // `identity` from colliding on this record's own files.
        if (files.size() < 2 || files.stream().map(ModelArtifactFile::path).distinct().count() != files.size()) {
            throw new IllegalArgumentException("complete, unique snapshot files required");
        }
        quality = Map.copyOf(quality);
        oracleQuality = Map.copyOf(oracleQuality);
        cohortCases = Map.copyOf(cohortCases);
        // Both key sets must equal the full metric catalog exactly, so a missing or an extra
        // metric is rejected.
        if (!quality.keySet().equals(qualityMetrics())
                || !oracleQuality.keySet().equals(qualityMetrics())) {
            throw new IllegalArgumentException("classification quality cohort coverage differs");
        }
        // NaN and infinities fail `isFinite`, so every quality value that passes lies in [0,1].
        for (double value : Stream.concat(quality.values().stream(), oracleQuality.values().stream()).toList()) {
            if (!Double.isFinite(value) || value < 0 || value > 1) {
                throw new IllegalArgumentException("quality metrics must be in [0,1]");
            }
        }
        // Re-derive the loss from the disclosed paired metrics: the recorded figure must match
        // the largest per-metric loss to float tolerance.
        double measuredLoss = 0;
        // The loss starts at 0, so when quality equals or beats the oracle on every metric the
        // measured loss is 0. Example: oracle 0.90 and quality 0.897 on one metric, with no larger
        // drop elsewhere, gives 0.003, and the recorded value must be within 1e-12 of that.
        for (String metric : qualityMetrics()) {
            measuredLoss = Math.max(measuredLoss, oracleQuality.get(metric) - quality.get(metric));
        }
        if (!Double.isFinite(maximumOracleQualityLoss) || maximumOracleQualityLoss < 0
                || Math.abs(measuredLoss - maximumOracleQualityLoss) > 1e-12) {
            throw new IllegalArgumentException("recorded oracle loss differs from disclosed paired metrics");
        }
        // Cohort counts must equal the required totals exactly, so a cohort with more cases than
        // required is rejected as well.
        if (!cohortCases.equals(requiredCohortCases()) || inferenceErrors < 0) {
            throw new IllegalArgumentException("classification cohort coverage or error count differs");
        }
        performance = List.copyOf(performance);
        // Buckets are keyed as pair:shape, for example "1:tokens32-labels2-tasks1". The same shape
        // may appear under different pairs, but not twice within one pair.
        Set<String> unique = performance.stream()
                .map(bucket -> bucket.pair() + ":" + bucket.shape())
                .collect(Collectors.toSet());
        if (unique.size() != performance.size()) {
            throw new IllegalArgumentException("duplicate performance bucket");
        }
        // Unqualified records may carry failing evidence; these gates apply only when `qualified`
        // is true. The 1e-12 slack lets a recorded loss of exactly 0.005 pass.
        if (qualified && (!releasedRuntimeVerified
                || !numericalParityPassed
                || inferenceErrors != 0
                || maximumOracleQualityLoss > 0.005 + 1e-12
                || !performancePasses(performance))) {
            throw new IllegalArgumentException("qualified classification evidence must pass every registered gate and released-runtime verification");
        }
    }

    /**
     * The constructor guarantees that true here means every gate passed.
     */
    public boolean productionUsable() {
        return qualified;
    }

    /**
     * Builds 5 aggregate metrics plus 17 domains times 3 modes, 56 keys in all. `Set.copyOf` does
     * not keep the insertion order, but callers use equals or keyed lookups, so order does not
     * matter.
     */
    public static Set<String> qualityMetrics() {
        LinkedHashSet<String> metrics = new LinkedHashSet<>(List.of(
                "publisher.singleHead.meanDomainExactMatch",
                "publisher.jointHead.meanDomainExactMatch",
                "publisher.jointDocument.meanDomainExactMatch",
                "goemotions.microF1",
                "goemotions.macroF1"));
        for (String domain : List.of(
                "agent_handoff", "banking_intent", "benefits_request", "clinic_request",
                "document_type", "email_triage", "news_topic", "paper_field",
                "product_feedback", "restaurant_review", "review_sentiment", "screen_tags",
                "sports_recap", "support_intent", "support_topic", "ticket_route",
                "travel_request")) {
            for (String mode : List.of("singleHead", "jointHead", "jointDocument")) {
                metrics.add("publisher." + mode + "." + domain + ".exactMatch");
            }
        }
        return Set.copyOf(metrics);
    }

    /**
     * These are exact required counts; `qualityCases` on a valid record therefore always returns
     * 2,900 + 1,700 + 5,427 = 10,027.
     */
    public static Map<String, Integer> requiredCohortCases() {
        return Map.of(
                "publisher.singleHead", 2_900,
                "publisher.jointHead", 1_700,
                "goemotions.fullTest", 5_427);
    }

    public int qualityCases() {
        return cohortCases.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * 4 token sizes times 3 label counts gives 12 shapes; skipping tokens32-labels32 leaves 11,
     * and adding the two two-task shapes gives 13.
     */
    public static Set<String> performanceShapes() {
        ArrayList<String> shapes = new ArrayList<>();
        for (int tokens : new int[] {32, 128, 256, 512}) {
            for (int labels : new int[] {2, 8, 32}) {
                if (tokens == 32 && labels == 32) {
                    continue;
                }
                shapes.add("tokens" + tokens + "-labels" + labels + "-tasks1");
            }
        }
        shapes.add("tokens128-labels8-tasks2");
        shapes.add("tokens512-labels8-tasks2");
        return Set.copyOf(shapes);
    }

    /**
     * File identity compares path, digest, size and role, and ignores download URIs and list
     * order.
     */
    public boolean matches(ModelJarDescriptor descriptor) {
        return modelId.equals(descriptor.alias())
                && descriptor.supportsBackend(backend)
                && "gliner2".equals(descriptor.architecture())
                && "safetensors".equals(descriptor.format())
                && identity(files).equals(identity(descriptor.files()));
    }

    /** Always false: classification evidence never qualifies confidence scores. */
    public boolean confidenceQualified() {
        return false;
    }

    /**
     * `toUnmodifiableMap` throws IllegalStateException if two files share a path, which can happen
     * here only for the descriptor's list.
     */
    private static Map<String, String> identity(List<ModelArtifactFile> files) {
        return files.stream().collect(Collectors.toUnmodifiableMap(
                ModelArtifactFile::path,
                file -> file.sha256() + ":" + file.sizeBytes() + ":" + file.role()));
    }

    /**
     * Pairs must be numbered 1..N with no gaps and N at least 3. For example, pairs {1,2,4} give
     * N=3, so pair 3 is looked up, is missing, and the check fails. Each pair must cover exactly
     * the 13 shapes, and every row must pass.
     */
    private static boolean performancePasses(List<PerformanceBucket> buckets) {
        Map<Integer, List<PerformanceBucket>> pairs = buckets.stream()
                .collect(Collectors.groupingBy(PerformanceBucket::pair));
        if (pairs.size() < 3) {
            return false;
        }
        for (int pair = 1; pair <= pairs.size(); pair++) {
            List<PerformanceBucket> rows = pairs.get(pair);
            if (rows == null
                    || !rows.stream().map(PerformanceBucket::shape).collect(Collectors.toSet())
                            .equals(performanceShapes())
                    || rows.stream().anyMatch(row -> !row.passed())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects null, empty and whitespace-only input, and returns the value unchanged, without
     * trimming.
     */
    private static String text(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}
