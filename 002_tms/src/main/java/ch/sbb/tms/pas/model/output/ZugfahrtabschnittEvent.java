/*
 * Value object for one transition between consecutive Zugfahrtabschnitte of a train run. It holds
 * the section being left, the section being entered and the position of the transition. JSOG
 * identity ids let repeated references to the same event serialize as references.
 */
package ch.sbb.tms.pas.model.output;

import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.voodoodyne.jackson.jsog.JSOGGenerator;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = JSOGGenerator.class)
public class ZugfahrtabschnittEvent implements Serializable {
  private String funktionaleAngebotsbeschreibungId;
  private int sequenceNumber;
  private Zugfahrtabschnitt incomingZab;
  private Zugfahrtabschnitt outgoingZab;
}
