/*
 * Deserialized from JSON through its Lombok builder, whose empty-prefix methods match the field
 * names; it has getters only and no equals, so instances compare by identity.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

/**
 * A Loesung message: the Loesung with its request id, source, solving step and trace keys.
 */
@Builder
@Getter
@JsonDeserialize(builder = LoesungContainer.LoesungContainerBuilder.class)
public class LoesungContainer implements Serializable {
    private Loesung loesung;
    /**
     * Jackson reads this value from the standard UUID string form.
     */
    private UUID requestUuid;
    private String source;
    private Parameters parameters;
    private Integer containerHash;
    private String solvingStep;
    private Map<String, String> traces;

    @JsonPOJOBuilder(withPrefix = "")
    public static class LoesungContainerBuilder {
    }
}
