/*
 * Holds the Parameters, Loesung, Verkehrsplan, request UUID and source string of one validation
 * request. Instances are created through the Lombok builder, and Jackson deserializes JSON through
 * that same builder.
 */
package ch.sbb.tms.pas.model;

import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Parameters;
import ch.sbb.tms.pas.model.input.Verkehrsplan;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@JsonDeserialize(builder = LoesungValidierungInput.LoesungValidierungInputBuilder.class)
public class LoesungValidierungInput {
    /**
     * Parameters is the only field with a setter, so it can be replaced after the object is built.
     * All other fields keep the values given to the builder.
     */
    @Setter
    private Parameters parameters;
    private Loesung loesung;
    private Verkehrsplan verkehrsplan;
    private UUID requestUuid;
    private String source;

    /**
     * An empty prefix lets Jackson map JSON property names straight onto Lombok's builder methods,
     * which carry no "with" prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class LoesungValidierungInputBuilder {
    }
}
