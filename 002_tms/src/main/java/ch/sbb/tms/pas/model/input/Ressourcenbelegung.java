/*
 * A value type deserialized from JSON through its Lombok builder, with equality over both fields,
 * so two occupations of the same ressource in the same belegungsrichtung are equal.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * ressource is the id of the occupied Ressource.
 */
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "RessourcenbelegungBuilder")
@JsonDeserialize(builder = Ressourcenbelegung.RessourcenbelegungBuilder.class)
public class Ressourcenbelegung implements Serializable {

    private String ressource;
    private String belegungsrichtung;

    @JsonPOJOBuilder(withPrefix = "")
    public static class RessourcenbelegungBuilder {

    }
}
