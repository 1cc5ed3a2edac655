/*
 * A JSON-deserialized value type built through its Lombok builder, with equality over id, fahrweg
 * and the Abschnittsvorgabe list; the empty-prefix builder maps each JSON field to a builder
 * method of the same name.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * fahrweg is the id of the Fahrweg this FA runs on.
 */
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "FunktionaleAngebotsbeschreibungBuilder")
@JsonDeserialize(builder = FunktionaleAngebotsbeschreibung.FunktionaleAngebotsbeschreibungBuilder.class)
public class FunktionaleAngebotsbeschreibung implements Serializable {

    private String id;
    private String fahrweg;
    private List<Abschnittsvorgabe> abschnittsvorgaben;

    @JsonPOJOBuilder(withPrefix = "")
    public static class FunktionaleAngebotsbeschreibungBuilder {

    }
}
