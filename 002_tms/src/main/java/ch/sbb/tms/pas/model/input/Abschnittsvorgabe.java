/*
 * A single section's specification: an optional Integer position, text keys, a Duration, two
 * ZonedDateTime min/max pairs each with an Integer factor, and Verknuepfung links. Getter-only,
 * equal when all fields are equal, and deserialized from JSON through the builder.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.io.Serializable;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

@Getter
@EqualsAndHashCode
@Builder(builderClassName = "AbschnittsvorgabeBuilder")
@JsonDeserialize(builder = Abschnittsvorgabe.AbschnittsvorgabeBuilder.class)
public class Abschnittsvorgabe implements Serializable {

    /**
     * Boxed Integer rather than int, so an unset value stays null instead of turning into 0.
     */
    private Integer reihenfolge;
    private String abschnittskennzeichen;
    private String typ;
    private Duration minHaltezeit;
    private ZonedDateTime einMin;
    private ZonedDateTime einMax;
    private Integer einVerspaetungsfaktor;
    private ZonedDateTime ausMin;
    private ZonedDateTime ausMax;
    private Integer ausVerspaetungsfaktor;
    /**
     * Compared element by element in order by the generated equals, so the same links in a
     * different order are not equal.
     */
    private List<Verknuepfung> verknuepfungen;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AbschnittsvorgabeBuilder {

    }
}
