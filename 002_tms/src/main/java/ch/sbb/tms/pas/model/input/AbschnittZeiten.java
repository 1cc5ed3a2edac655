/*
 * Holds a section id and four ZonedDateTime bounds, readable only through getters; Jackson creates
 * it from JSON by way of the Lombok builder.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Getter;

import java.time.ZonedDateTime;

@Getter
@Builder(builderClassName = "AbschnittZeitenBuilder")
@JsonDeserialize(builder = AbschnittZeiten.AbschnittZeitenBuilder.class)
public class AbschnittZeiten {

    private String fahrwegabschnittId;
    private ZonedDateTime einMin;
    private ZonedDateTime ausMin;
    private ZonedDateTime einMax;
    private ZonedDateTime ausMax;

    /**
     * An empty prefix is needed because Lombok names builder methods after the fields (einMin, not
     * withEinMin), so JSON properties map onto them directly.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class AbschnittZeitenBuilder {

    }
}
