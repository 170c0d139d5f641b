package org.selvelor;

/// Descriptive RAG qualification tier.
public enum RagUseCaseTier {
    /// No current RAG support claim.
    UNQUALIFIED,
    /// Grounded generation under the user's own evaluation and guardrails.
    GENERATIVE_RAG,
    /// Additional retrieval, citation, and abstention evidence qualifies the fully controlled path.
    GUARDED_RAG
}
