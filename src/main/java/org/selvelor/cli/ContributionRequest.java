package org.selvelor.cli;

import java.util.List;

/** What the user asks to contribute: an upstream repository at a branch or commit. */
record ContributionRequest(
        String repository,
        String revision,
        String format,
        List<String> capabilities,
        List<String> domains) {}
