package org.selvelor;

import java.net.URI;

/** One file of a model artifact: its path, role, download location, SHA-256 and size. */
public record ModelArtifactFile(String path, String role, URI downloadUri, String sha256, long sizeBytes) {}
