package org.selvelor;

/** Invalid or conflicting model-jar evidence. */
public class ModelJarException extends RuntimeException {
    public ModelJarException(String message) {
        super(message);
    }
}
