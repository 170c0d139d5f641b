package org.selvelor;

/// Registered speech gates.
public final class ModelSpeechQualification {
    /// Minimum normalized cosine with accepted PCM.
    public static final double MINIMUM_PCM_COSINE = 0.995;
    /// Minimum signal-to-difference ratio in dB.
    public static final double MINIMUM_SIGNAL_TO_DIFFERENCE_DB = 20.0;
    /// Maximum p95 real-time factor.
    public static final double MAXIMUM_P95_REAL_TIME_FACTOR = 2.0;
    /// Maximum p95 time-to-first-audio in milliseconds.
    public static final double MAXIMUM_P95_TIME_TO_FIRST_AUDIO_MILLIS = 2000.0;

    /**
     * Holds constants only, so the private constructor keeps it from being instantiated.
     */
    private ModelSpeechQualification() {}
}
