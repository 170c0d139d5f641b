/*
 * Checks one decision-suite qualification record in its compact constructor. It strips text fields
 * and throws ModelJarException at the first rule that fails. The tier decides whether a measured
 * calibration error is required, and `exportsConfidenceQuality` reads the same tier.
 * `testedUncalibratedReporting` reads the count of exercised uncalibrated buckets.
 */
package org.selvelor;

/**
 * Evidence that a model artifact, run by one backend under one decision policy, answers the
 * canonical cohort of a decision suite better than chance.
 */
public record ModelDecisionQualification(
        String modelId,
        String model,
        String backend,
        String backendVersion,
        String policy,
        String cohort,
        String cohortSha256,
        String artifactSha256,
        long artifactSizeBytes,
        String report,
        String reportSha256,
        String tier,
        int cases,
        double chanceAccuracy,
        double accuracy,
        double choiceAccuracy,
        double noulAccuracy,
        double scoreAccuracy,
        double calibrationError,
        int uncalibratedAnswers,
        int uncalibratedBucketsExercised,
        String environment) {

    /** Full public confidence/option ranking, backed by a measured calibration error. */
    public static final String TIER_CALIBRATED = "CALIBRATED_DECISION";

    /** Answer and ranking are certified, but numeric confidences are not exported. */
    public static final String TIER_RANKED = "RANKED_DECISION";

    /**
     * Checks run in declaration order, so the first failing field decides the error message;
     * stored text fields end up stripped.
     */
    public ModelDecisionQualification {
        modelId = requireText(modelId, "modelId");
        model = requireText(model, "model");
        backend = requireText(backend, "backend");
        backendVersion = requireText(backendVersion, "backendVersion");
        policy = requireText(policy, "policy");
        cohort = requireText(cohort, "cohort");
        cohortSha256 = requireDigest(cohortSha256, "cohortSha256");
        artifactSha256 = requireDigest(artifactSha256, "artifactSha256");
        report = requireText(report, "report");
        reportSha256 = requireDigest(reportSha256, "reportSha256");
        tier = requireText(tier, "tier");
        // Tier matching is exact and case-sensitive.
        if (!TIER_CALIBRATED.equals(tier) && !TIER_RANKED.equals(tier)) {
            throw new ModelJarException("Unknown decision tier: " + tier
                    + "; expected " + TIER_CALIBRATED + " or " + TIER_RANKED);
        }
        if (artifactSizeBytes <= 0) {
            throw new ModelJarException("artifactSizeBytes must be positive: " + artifactSizeBytes);
        }
        if (cases <= 0) {
            throw new ModelJarException("a qualification over no cases is not a qualification");
        }
        requireFraction(chanceAccuracy, "chanceAccuracy");
        requireFraction(accuracy, "accuracy");
        // These three accept any negative value unchecked; see `requireOptionalFraction`.
        requireOptionalFraction(choiceAccuracy, "choiceAccuracy");
        requireOptionalFraction(noulAccuracy, "noulAccuracy");
        requireOptionalFraction(scoreAccuracy, "scoreAccuracy");
        // The check is strict. For example, with chance 0.25 an accuracy of 0.25 throws, while
        // 0.26 passes.
        if (accuracy <= chanceAccuracy) {
            throw new ModelJarException(
                    "accuracy " + accuracy + " does not beat chance " + chanceAccuracy);
        }
        // NaN means no measured error and is allowed here; any number must lie in [0,1].
        if (!Double.isNaN(calibrationError)
                && (calibrationError < 0.0 || calibrationError > 1.0)) {
            throw new ModelJarException(
                    "calibrationError must be NaN or in [0, 1]: " + calibrationError);
        }
        if (TIER_CALIBRATED.equals(tier) && Double.isNaN(calibrationError)) {
            throw new ModelJarException(
                    "a CALIBRATED_DECISION record must carry a measured calibration error");
        }
        // Only non-negativity is enforced; these counts are not checked against `cases`.
        if (uncalibratedAnswers < 0 || uncalibratedBucketsExercised < 0) {
            throw new ModelJarException("counts must not be negative");
        }
        environment = requireText(environment, "environment");
    }

    /** Whether calibrated public answers/options actually export numeric confidence. */
    public boolean exportsConfidenceQuality() {
        return TIER_CALIBRATED.equals(tier);
    }

    /** Whether this record exercised at least one uncalibrated bucket. */
    public boolean testedUncalibratedReporting() {
        return uncalibratedBucketsExercised > 0;
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new ModelJarException(name + " must not be blank");
        }
        // Returns the stripped value, so " abc " is stored as "abc" and digest checks see the
        // stripped text.
        return value.strip();
    }

    private static String requireDigest(String value, String name) {
        String digest = requireText(value, name);
        // Uppercase hex is rejected.
        if (!digest.matches("[0-9a-f]{64}")) {
            throw new ModelJarException(name + " must be a lowercase hex SHA-256: " + digest);
        }
        return digest;
    }

    private static void requireFraction(double value, String name) {
        // Written so that NaN is rejected too.
        if (!(value >= 0.0 && value <= 1.0)) {
            throw new ModelJarException(name + " must be in [0, 1]: " + value);
        }
    }

    private static void requireOptionalFraction(double value, String name) {
        // Any negative value returns unchecked, for example -1. NaN is not below zero, so it
        // reaches `requireFraction` and is rejected, as is 1.2.
        if (value < 0.0) {
            return;
        }
        requireFraction(value, name);
    }
}
