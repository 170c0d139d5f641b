package org.selvelor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModelDecisionQualificationTest {
    @Test
    void validRecordAnswersConfidenceAndUncalibratedReporting() {
        var calibrated = decision(ModelDecisionQualification.TIER_CALIBRATED, 0.7, 0.04, 2);
        assertTrue(calibrated.exportsConfidenceQuality());
        assertTrue(calibrated.testedUncalibratedReporting());
        var ranked = decision(ModelDecisionQualification.TIER_RANKED, 0.7, Double.NaN, 0);
        assertFalse(ranked.exportsConfidenceQuality());
        assertFalse(ranked.testedUncalibratedReporting());
    }

    @Test
    void refusesChanceAccuracyAndUnmeasuredCalibration() {
        assertThrows(ModelJarException.class, () -> decision(ModelDecisionQualification.TIER_RANKED, 0.25, Double.NaN, 0));
        assertThrows(ModelJarException.class,
                () -> decision(ModelDecisionQualification.TIER_CALIBRATED, 0.7, Double.NaN, 0));
    }

    private static ModelDecisionQualification decision(String tier, double accuracy, double calibrationError,
            int uncalibratedBuckets) {
        return new ModelDecisionQualification("phi-decide", "phi", "rust-ffm", "1.0", "argmax", "suite-v1",
                "a".repeat(64), "b".repeat(64), 1024, "https://example.org/report", "c".repeat(64), tier, 200,
                0.25, accuracy, -1, -1, 0.8, calibrationError, 3, uncalibratedBuckets, "linux-x86_64");
    }
}
