/*
 * Holds one section of a train run: ein and aus times, path identifiers, an optional reihenfolge
 * that Zugfahrt sorts by, and two further strings.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.voodoodyne.jackson.jsog.JSOGGenerator;

import java.io.Serializable;
import java.time.ZonedDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Jackson writes each instance once and refers to later occurrences by a generated id.
 */
@JsonIdentityInfo(generator = JSOGGenerator.class)
@Getter
@EqualsAndHashCode
public class Zugfahrtabschnitt implements Serializable {
    private ZonedDateTime ein;
    private ZonedDateTime aus;
    private String fahrweg;
    private String fahrwegabschnittId;
    private Integer reihenfolge;
    private String abschnittsfolge;
    private String abschnittsvorgabe;
}
