/*
 * Turns a Zugfahrtabschnitt into the two transitions that bracket it within its Zugfahrt. The left
 * event is the step into the section and the right event is the step out of it.
 * getZabEventPairForVerknuepfung builds such pairs for the feeder and the connecting section and
 * picks one event from each, according to the link's event names.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Verknuepfung;
import ch.sbb.tms.pas.model.input.Zugfahrt;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;
import ch.sbb.tms.pas.model.output.ZugfahrtabschnittEvent;

public class CriticalPathUtil {


  public static Pair<ZugfahrtabschnittEvent> getZabEventPairForZugfahrtabschnitt(
      Zugfahrtabschnitt zab, Zugfahrt zf) {
    // The index in the sorted list becomes the sequence number. For example, the section at index
    // 2 yields left event 2 (section 1 to 2) and right event 3 (section 2 to 3).
    int indexOfZab = zf.getZugfahrtabschnitteSorted().indexOf(zab);
    // The first section has no predecessor, so the incoming section of its left event is null.
    ZugfahrtabschnittEvent left = new ZugfahrtabschnittEvent(zf.getFunktionaleAngebotsbeschreibungId(),
        indexOfZab,
        indexOfZab == 0 ? null : zf.getZugfahrtabschnitteSorted().get(indexOfZab-1),
        zab);

    // The outgoing section of the right event is null for the last section; that case is detected
    // against the size of getZugfahrtabschnitte.
    ZugfahrtabschnittEvent right = new ZugfahrtabschnittEvent(zf.getFunktionaleAngebotsbeschreibungId(),
        indexOfZab + 1,
        zab,
        (indexOfZab == zf.getZugfahrtabschnitte().size() - 1 ? null : zf.getZugfahrtabschnitteSorted().get(indexOfZab + 1)));

    return Pair.of(left, right);
  }

  /**
   * Unpacks the section and its train run from the Zab and delegates, so both overloads give
   * identical pairs.
   */
  public static Pair<ZugfahrtabschnittEvent> getZabEventPairForZab(Zab zab) {
    Zugfahrtabschnitt zugfahrtabschnitt = zab.getZugfahrtabschnitt();
    Zugfahrt zugfahrt = zab.getZugfahrt();
    return getZabEventPairForZugfahrtabschnitt(zugfahrtabschnitt, zugfahrt);
  }

  public static Pair<ZugfahrtabschnittEvent> getZabEventPairForVerknuepfung(
      Verknuepfung verknuepfung, Zugfahrtabschnitt zabZubringer,
      Zugfahrtabschnitt zabAbbringer, Zugfahrt zugfahrtZubringer, Zugfahrt zugfahrtAbbringer) {
    Pair<ZugfahrtabschnittEvent> zabEventPairZubringer = getZabEventPairForZugfahrtabschnitt(zabZubringer, zugfahrtZubringer);
    Pair<ZugfahrtabschnittEvent> zabEventPairAbringer = getZabEventPairForZugfahrtabschnitt(zabAbbringer, zugfahrtAbbringer);

    // A link event of "eintritt" selects the transition into the section, the left event; any
    // other value selects the transition out of it. The same choice is made for the connecting
    // side below.
    ZugfahrtabschnittEvent left = verknuepfung.getVonEvent().equals("eintritt") ? zabEventPairZubringer.getLeft()
        : zabEventPairZubringer.getRight();

    ZugfahrtabschnittEvent right = verknuepfung.getAufEvent().equals("eintritt") ? zabEventPairAbringer.getLeft()
        : zabEventPairAbringer.getRight();

    return Pair.of(left, right);
  }
}
