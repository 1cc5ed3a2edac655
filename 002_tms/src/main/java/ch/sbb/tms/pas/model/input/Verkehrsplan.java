/*
 * A top-level input read from JSON through its Lombok builder, holding hash, label, parameters and
 * lists of FunktionaleAngebotsbeschreibung, Fahrweg, Ressource and Parkhaus; it has getters only
 * and no equals.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = Verkehrsplan.VerkehrsplanBuilder.class)
public class Verkehrsplan implements Serializable {
    private Integer hash;
    private String label;
    private Parameters parameters;
    private List<FunktionaleAngebotsbeschreibung> funktionaleAngebotsbeschreibungen;
    private List<Fahrweg> fahrwege;
    private List<Ressource> ressourcen;
    private List<Parkhaus> parkhaeuser;

    @JsonPOJOBuilder(withPrefix = "")
    public static class VerkehrsplanBuilder {
    }
}
