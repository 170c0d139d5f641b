package org.selvelor.cli;

/** One upstream file named in a contribution, with its size and SHA-256. */
record ContributionFile(String path, String role, long sizeBytes, String sha256) {}
