/*
 * Wraps jUPnP ModelDetails and copies its name, description and number into public final fields
 * for direct reads.
 */
package com.dortelix.sdk.playback;

import java.net.URI;

import org.jupnp.model.meta.ModelDetails;

/**
 * Model part of a device description (jUPnP's ModelDetails).
 */
public final class ModelInfo {
    final ModelDetails details;
    public final String modelName;
    public final String modelDescription;
    public final String modelNumber;

    ModelInfo(ModelDetails details) {
        this.details = details;
        this.modelName = details.getModelName();
        this.modelDescription = details.getModelDescription();
        this.modelNumber = details.getModelNumber();
    }

    /**
     * Builds the ModelDetails first and copies from it, so the fields match it; the model URL is
     * kept only inside details.
     */
    public ModelInfo(String modelName, String modelDescription, String modelNumber, URI modelUrl) {
        this(new ModelDetails(modelName, modelDescription, modelNumber, modelUrl));
    }
}
