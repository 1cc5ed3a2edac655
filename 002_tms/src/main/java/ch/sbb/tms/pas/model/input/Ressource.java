/*
 * A value type read from JSON through its Lombok builder and compared by all four fields.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.time.Duration;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@Builder(builderClassName = "RessourceBuilder")
@JsonDeserialize(builder = Ressource.RessourceBuilder.class)
public class Ressource implements Serializable {

    private String id;
    /**
     * Duration values are read through the ObjectMapper's java.time support, for example from an
     * ISO-8601 string such as PT2M.
     */
    private Duration freigabezeit;
    private Boolean zugfolgeErlaubt;
    private Duration zugfolgezeit;

    @JsonPOJOBuilder(withPrefix = "")
    public static class RessourceBuilder {

    }
}
