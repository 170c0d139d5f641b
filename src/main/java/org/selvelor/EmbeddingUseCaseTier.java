package org.selvelor;

/** Public vector-quality meanings qualified independently per runtime binding. */
public enum EmbeddingUseCaseTier {
    /**
     * Default meaning: no vector-quality claim is made for the binding.
     */
    UNQUALIFIED,
    SEMANTIC_SEARCH
}
