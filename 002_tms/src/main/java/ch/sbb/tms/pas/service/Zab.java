/*
 * Bundles an occupation object with its context: the Zugfahrt, the Zugfahrtabschnitt, and the
 * Ressourcenbelegung and Parkhausbelegung given at construction. The fields are final and
 * package-visible, so the rule classes in this package read them directly, while the getters serve
 * other callers. toString joins the Zugfahrt's funktionale Angebotsbeschreibung id and the
 * Fahrwegabschnitt id with a separator character for log and debug output.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Parkhausbelegung;
import ch.sbb.tms.pas.model.input.Ressourcenbelegung;
import ch.sbb.tms.pas.model.input.Zugfahrt;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;

/**
 * Hilfsklasse zu einem Belegungsobjekt mit seinem Kontext (Zugfahrt und Zugfahrtabschnitt)
 */
public class Zab {

  final Zugfahrt zugfahrt;
  final Zugfahrtabschnitt zugfahrtabschnitt;
  final Ressourcenbelegung ressourcenbelegung;
  final Parkhausbelegung parkhausbelegung;

  /**
   * Reads the id through the Zugfahrtabschnitt, so a null Zugfahrtabschnitt throws here.
   */
  String getFahrwegabschnittId() {
    return zugfahrtabschnitt.getFahrwegabschnittId();
  }

  @Override
  public String toString() {
    return zugfahrt.getFunktionaleAngebotsbeschreibungId() + " \u00a2 " + zugfahrtabschnitt.getFahrwegabschnittId();
  }

  public Zab(Zugfahrt zugfahrt, Zugfahrtabschnitt zugfahrtabschnitt, Ressourcenbelegung ressourcenbelegung, Parkhausbelegung parkhausbelegung) {
    this.zugfahrt = zugfahrt;
    this.zugfahrtabschnitt = zugfahrtabschnitt;
    this.ressourcenbelegung = ressourcenbelegung;
    this.parkhausbelegung = parkhausbelegung;
  }

  public Zugfahrt getZugfahrt() {
    return zugfahrt;
  }

  public Zugfahrtabschnitt getZugfahrtabschnitt() {
    return zugfahrtabschnitt;
  }

  public Ressourcenbelegung getRessourcenbelegung() {
    return ressourcenbelegung;
  }

  public Parkhausbelegung getParkhausbelegung() {
    return parkhausbelegung;
  }

}
