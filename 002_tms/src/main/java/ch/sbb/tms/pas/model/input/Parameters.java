/*
 * Holds one optional flag, dontsendtoinflux, which Jackson builds through the Lombok builder; it
 * is null when absent from the JSON.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = Parameters.ParametersBuilder.class)
public class Parameters implements Serializable {
    private Boolean dontsendtoinflux;

    @JsonPOJOBuilder(withPrefix = "")
    public static class ParametersBuilder {
    }
}
