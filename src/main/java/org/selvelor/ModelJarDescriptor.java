package org.selvelor;

import java.util.List;
import java.util.Set;

/** What a model jar declares about itself, matched against qualification evidence. */
public record ModelJarDescriptor(
        String alias,
        String format,
        String architecture,
        Set<String> features,
        Set<String> capabilities,
        Set<String> backends,
        List<ModelArtifactFile> files) {

    public boolean supportsBackend(String backend) {
        return backends.contains(backend);
    }
}
