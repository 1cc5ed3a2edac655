/*
 * Carries a Verkehrsplan with its request UUID and a map of trace strings. Jackson builds it
 * through the Lombok builder, whose methods carry no prefix, so the JSON property names map
 * straight onto them.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = VerkehrsplanContainer.VerkehrsplanContainerBuilder.class)
public class VerkehrsplanContainer {
    private Verkehrsplan verkehrsplan;
    private UUID requestUuid;
    private Map<String, String> traces;

    @JsonPOJOBuilder(withPrefix = "")
    public static class VerkehrsplanContainerBuilder {
    }
}
