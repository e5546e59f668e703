package com.dortelix.sdk.playback;

import org.jupnp.model.types.Datatype;

/**
 * Data type of a state variable (jUPnP's Datatype).
 */
@SuppressWarnings("rawtypes")
public final class DataType {
    final Datatype datatype;

    DataType(Datatype datatype) {
        this.datatype = datatype;
    }
}
