/*
 * An immutable, serializable value type read from JSON through its Lombok builder; the nested
 * builder's empty prefix lets Jackson call builder methods named exactly like the JSON fields.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@Builder(builderClassName = "FahrwegabschnittBuilder")
@JsonDeserialize(builder = Fahrwegabschnitt.FahrwegabschnittBuilder.class)
public class Fahrwegabschnitt implements Serializable {

    private Integer reihenfolge;
    private List<String> abschnittskennzeichen;
    private List<String> vonVerzweigungen;
    private List<String> nachVerzweigungen;
    private List<Ressourcenbelegung> ressourcenbelegungen;
    private List<Parkhausbelegung> parkhausbelegungen;
    /**
     * A boxed Float, so it is null when the JSON omits it.
     */
    private Float penalty;

    @JsonPOJOBuilder(withPrefix = "")
    public static class FahrwegabschnittBuilder {

    }
}
