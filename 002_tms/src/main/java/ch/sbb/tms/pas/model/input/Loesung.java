package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A solution for one Verkehrsplan, found by its hash. The solver's properties carry "objValue"
 * and "status".
 */
@Builder
@Getter
@JsonDeserialize(builder = Loesung.LoesungBuilder.class)
public class Loesung implements Serializable {
    private Integer hash;
    private Integer verkehrsplanHash;
    private List<Zugfahrt> zugfahrten;
    private Map<String, Object> properties;

    @JsonPOJOBuilder(withPrefix = "")
    public static class LoesungBuilder {
    }
}
