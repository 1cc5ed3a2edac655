package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Links the vonEvent of the owning Abschnittsvorgabe to the aufEvent ("eintritt" or "austritt")
 * of another FA's Abschnittsvorgabe. Equal values make one edge in the critical path graph.
 */
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "VerknuepfungBuilder")
@JsonDeserialize(builder = Verknuepfung.VerknuepfungBuilder.class)
public class Verknuepfung implements Serializable {

    private String typ;
    private String vonEvent;
    private String aufFaId;
    private String aufAbschnittskennzeichen;
    private String aufEvent;

    @JsonPOJOBuilder(withPrefix = "")
    public static class VerknuepfungBuilder {

    }
}
