package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * parkhaus is the id of the booked Parkhaus; bedarf is the capacity taken while the section is
 * occupied.
 */
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "ParkhausbelegungBuilder")
@JsonDeserialize(builder = Parkhausbelegung.ParkhausbelegungBuilder.class)
public class Parkhausbelegung implements Serializable {

    private String parkhaus;
    private Integer bedarf;

    @JsonPOJOBuilder(withPrefix = "")
    public static class ParkhausbelegungBuilder {

    }
}
