/*
 * Single-method contract turning a request into a draft, so a lambda can implement it.
 */
package org.selvelor.cli;

import java.io.IOException;

@FunctionalInterface
interface ContributionService {
    /**
     * Implementations may do I/O or block, so callers must handle both checked exceptions.
     */
    ContributionDraft prepare(ContributionRequest request) throws IOException, InterruptedException;
}
