/*
 * Checks every pair of occupations of a resource by Zabs of different Zugfahrten and adds one
 * error text per conflicting pair to the validation result. Resources that forbid Zugfolge need a
 * Sperrtreppe, meaning one occupation plus Freigabezeit ends no later than the other begins,
 * unless pathExists reports a path between them. Resources that allow Zugfolge need the
 * Zugfolgezeit at both entry and exit when both run in the same direction, and a Sperrtreppe when
 * directions differ. The nothingToDo guard comes from SperrtreppenRulesCriticalPath, so both rule
 * sets skip the same inputs.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Ressource;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class containing the logic to check all Sperrtreppen rules,
 * i.e. the checks of the occupations of a resource by pairs of Zugfahrtabschnitte of different Zugfahrten.
 */
public final class SperrtreppenRulesOccupationViolations {


  private static final Logger log = LoggerFactory.getLogger(SperrtreppenRulesOccupationViolations.class);


  /**
   * Collects all Sperrtreppen violations as errors in the validation result.
   */
  static void collectSperrtreppeViolations(Verkehrsplan verkehrsplan, Loesung loesung, List<ResourceOrParkhausWithOccupyingZabs> zabBegegnungen, LoesungValidierungResultat validationResult) {
    // Each returned text becomes a separate error, in the order the pairs were checked.
    for (String error : checkSperrtreppen(verkehrsplan, loesung, zabBegegnungen)) {
      validationResult.addError(error);
    }
  }

  /**
   * Without Ressourcen or Parkhaeuser, Fahrwege or Zugfahrten there are no errors. Entries without
   * a Ressource are skipped.
   */
  private static List<String> checkSperrtreppen(Verkehrsplan verkehrsplan, Loesung loesung, List<ResourceOrParkhausWithOccupyingZabs> listOfResourcesWithZabs) {
    if (SperrtreppenRulesCriticalPath.nothingToDo(verkehrsplan, loesung)) {
      return Collections.emptyList();
    }

    return listOfResourcesWithZabs.stream()
            .filter(res -> res.getRessource() != null)
            .map(SperrtreppenRulesOccupationViolations::processBegegnungen)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
  }

  private static List<String> processBegegnungen(ResourceOrParkhausWithOccupyingZabs augmentedResource) {
    if (Objects.isNull(augmentedResource.getRessource()))
      return new ArrayList<String>();

    // Pairs from the same Zugfahrt are skipped; a null result from checkBelegung means no
    // conflict.
    return augmentedResource.streamOccupyingZabPairs()
            .filter(begegnung -> !begegnung.getLeft().zugfahrt.equals(begegnung.getRight().zugfahrt))
            .map(begegnung -> checkBelegung(augmentedResource, begegnung.getLeft(), begegnung.getRight()))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
  }

  /**
   * Checks two occupations
   */
  public static String checkBelegung(ResourceOrParkhausWithOccupyingZabs begegnungen, Zab belegung1, Zab belegung2) {
    var ressource = begegnungen.getRessource();
    // Freigabezeit is in whole seconds; the ressource must have a Freigabezeit, even on the
    // Zugfolge path where it is only used for opposite directions.
    var freigabezeit = ressource.getFreigabezeit().getSeconds();
    var ein1 = belegung1.zugfahrtabschnitt.getEin();
    var aus1 = belegung1.zugfahrtabschnitt.getAus();
    var ein2 = belegung2.zugfahrtabschnitt.getEin();
    var aus2 = belegung2.zugfahrtabschnitt.getAus();
    // sperrtreppe erfuellt?
    boolean sperrtreppeEingehalten = !aus1.plus(freigabezeit, ChronoUnit.SECONDS).isAfter(ein2) ^ !aus2.plus(freigabezeit, ChronoUnit.SECONDS).isAfter(ein1);

    // sperrtreppeEingehalten (computed above) is an XOR: exactly one of "aus1+F <= ein2" and
    // "aus2+F <= ein1" must hold. Example with F = 60 s: A runs 10:00-10:05 and B 10:06-10:10.
    // Then 10:06 is not after 10:06, so the first test holds and the second fails, and the rule is
    // kept. If B starts at 10:05:30, neither holds and the rule is violated.
    if (!ressource.getZugfolgeErlaubt()) {
      if (sperrtreppeEingehalten) {
        return null;
      }
      // A path between the two occupations exempts the pair from the Sperrtreppe.
      if (begegnungen.pathExists(belegung1, belegung2)) {
        return null;
      }
      return "Belegungskonflikt (Sperrtreppe), " +
              "Freigabezeit[s]: " + freigabezeit + ", " + getDefaultRuleViolationText(belegung1, belegung2, ressource);
    }
    // Objects.equals makes two null directions count as the same direction.
    if (isGleicheRichtung(belegung1, belegung2)) {
      var zugfolgezeit = ressource.getZugfolgezeit().getSeconds();
      // Zugfolgezeit muss erfuellt sein (Unterschied zwischen A->B und B->A beachten)
      boolean zugfolgeEingehalten = (!ein1.plus(zugfolgezeit, ChronoUnit.SECONDS).isAfter(ein2) && !aus1.plus(zugfolgezeit, ChronoUnit.SECONDS).isAfter(aus2))
              ^ (!ein2.plus(zugfolgezeit, ChronoUnit.SECONDS).isAfter(ein1) && !aus2.plus(zugfolgezeit, ChronoUnit.SECONDS).isAfter(aus1));
      // The Zugfolge test is an XOR: one occupation must lead the other by at least the
      // Zugfolgezeit at both entry and exit. Example with Z = 120 s: A runs 10:00-10:04 and B
      // 10:02-10:06, so A leads by exactly 120 s at both points and the rule holds. If B enters at
      // 10:01 it fails.
      if (!zugfolgeEingehalten) {
        return String.format("Belegungskonflikt (Zugfolgezeit gleiche Richtung: %s), Zugfolgezeit[s]: %s, %s", belegung1.ressourcenbelegung.getBelegungsrichtung(), zugfolgezeit, getDefaultRuleViolationText(belegung1, belegung2, ressource));
      }
      // Reihenfolgentausch?
      boolean reihenfolgeEingehalten = (!ein1.isAfter(ein2) && !aus1.isAfter(aus2)) ^ (!ein2.isAfter(ein1) && !aus2.isAfter(aus1));
      // The order rule requires that exactly one occupation neither enters nor leaves after the
      // other. A pair where one enters first but leaves later fails it.
      if (!reihenfolgeEingehalten) {
        return String.format("Reihenfolgetausch (Zugfolgezeit gleiche Richtung: %s), Zugfolgezeit[s]: %s, %s", belegung1.ressourcenbelegung.getBelegungsrichtung(), zugfolgezeit, getDefaultRuleViolationText(belegung1, belegung2, ressource));
      }
    } else {
      // unterschiedliche Richtung: Sperrtreppe soll gelten
      if (!sperrtreppeEingehalten) {
        // For opposite directions the Freigabezeit applies as a Sperrtreppe.
        return String.format("Belegungskonflikt (Zugfolgezeit entgegengesetzte Richtungen %s <-> %s), Freigabezeit[s]: %s, %s", belegung1.ressourcenbelegung.getBelegungsrichtung(), belegung2.ressourcenbelegung.getBelegungsrichtung(), freigabezeit, getDefaultRuleViolationText(belegung1, belegung2, ressource));
      }
    }
    // Null signals that the pair has no conflict.
    return null;
  }

  private static boolean isGleicheRichtung(Zab belegung1, Zab belegung2) {
    return Objects.equals(belegung1.ressourcenbelegung.getBelegungsrichtung(), belegung2.ressourcenbelegung.getBelegungsrichtung());
  }


  /**
   * Gives the resource id, both Zugfahrten' funktionale Angebotsbeschreibung ids, both
   * Fahrwegabschnitt ids and both entry-exit time ranges, in that order.
   */
  private static String getDefaultRuleViolationText(Zab belegung1, Zab belegung2, Ressource ressource) {
    return String.format("Ressource: \"%s\", fAs: \"%s\" / \"%s\", FABs: \"%s\" / \"%s\", Zeiten ein-aus: %s-%s / %s-%s",
            ressource.getId(),
            belegung1.zugfahrt.getFunktionaleAngebotsbeschreibungId(),
            belegung2.zugfahrt.getFunktionaleAngebotsbeschreibungId(),
            belegung1.getFahrwegabschnittId(),
            belegung2.getFahrwegabschnittId(),
            belegung1.zugfahrtabschnitt.getEin(),
            belegung1.zugfahrtabschnitt.getAus(),
            belegung2.zugfahrtabschnitt.getEin(),
            belegung2.zugfahrtabschnitt.getAus());
  }

  private SperrtreppenRulesOccupationViolations() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
