/*
 * A serializable value type with an id and a capacity, deserialized from JSON through its Lombok
 * builder and compared by both fields.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@Builder(builderClassName = "ParkhausBuilder")
@JsonDeserialize(builder = Parkhaus.ParkhausBuilder.class)
public class Parkhaus implements Serializable {

    private String id;
    private Integer kapazitaet;

    @JsonPOJOBuilder(withPrefix = "")
    public static class ParkhausBuilder {

    }
}
