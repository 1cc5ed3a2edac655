/*
 * Holds an id, two String references and a minimum Duration, exposed by getters only, with equals
 * and hashCode over all four fields.
 */
package ch.sbb.tms.pas.model.input;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.io.Serializable;
import java.time.Duration;

@Getter
@EqualsAndHashCode
public class Anschluss implements Serializable {

    private String id;
    private String aufZugfahrt;
    private String aufAbschnittskennzeichen;
    private Duration minAnschlusszeit;
}
