/*
 * Static helpers shared by the rule checks. They null-guard lists and durations, test whether two
 * Fahrwegabschnitte follow each other directly, and test whether two Fahrwegabschnitte occupy no
 * common Ressource or Parkhaus. They also pick an entry or exit time by event name and find a
 * Fahrwegabschnitt from the order number after the last '#' of an id. The methods keep no state
 * and do not call each other except through orEmpty.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Abschnittsfolge;
import ch.sbb.tms.pas.model.input.Fahrweg;
import ch.sbb.tms.pas.model.input.Fahrwegabschnitt;
import ch.sbb.tms.pas.model.input.Parkhausbelegung;
import ch.sbb.tms.pas.model.input.Ressourcenbelegung;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * Some helper methods shared by all rules
 */
public class RuleUtil {

  private RuleUtil() {
  }

  /**
   * The test is directional, from fab1 to fab2. It compares the Abschnittsfolgen by reference
   * (==), not equals; a swapped pair generally gives false.
   */
  public static boolean isBenachbartImFahrweg(Pair<Fahrwegabschnitt> fabPair, Pair<Abschnittsfolge> abschnittsfolgePair) {
    Fahrwegabschnitt fab1 = fabPair.getLeft();
    Abschnittsfolge abschnittsfolge1 = abschnittsfolgePair.getLeft();
    Fahrwegabschnitt fab2 = fabPair.getRight();
    Abschnittsfolge abschnittsfolge2 = abschnittsfolgePair.getRight();
    if (abschnittsfolge1 == abschnittsfolge2) {
      List<Fahrwegabschnitt> fabs = abschnittsfolge1.getFahrwegabschnitteSorted();
      // Fab2 must sit exactly one place after fab1 in the sorted list, for example fab1 at index 3
      // and fab2 at index 4.
      return fabs.indexOf(fab1) + 1 == fabs.indexOf(fab2);
    } else {
      // Across two Abschnittsfolgen, the sections are adjacent when any Verzweigung that fab1
      // leads into is also one that fab2 starts from. A null list on either side yields false.
      return orEmpty(fab1.getNachVerzweigungen()).stream().anyMatch(orEmpty(fab2.getVonVerzweigungen())::contains);
    }
  }

  static <T> List<T> orEmpty(List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }

  /**
   * A null duration counts as zero seconds.
   */
  public static long getSeconds(Duration duration) {
    return Optional.ofNullable(duration).orElse(Duration.ZERO).getSeconds();
  }

  public static boolean keineGemeinsamBelegteRessource(Fahrwegabschnitt fab1, Fahrwegabschnitt fab2) {
    // When neither section has any Ressourcen- or Parkhausbelegung, the result is false rather
    // than true.
    if (CollectionUtils.isEmpty(fab1.getRessourcenbelegungen()) && CollectionUtils.isEmpty(fab1.getParkhausbelegungen())
            && CollectionUtils.isEmpty(fab2.getRessourcenbelegungen()) && CollectionUtils.isEmpty(fab2.getParkhausbelegungen())) {
      return false;
    }
    // The result is true if one section has no occupations at all. It is also true if both have
    // Ressourcenbelegungen with disjoint Ressourcen, or both have Parkhausbelegungen with disjoint
    // Parkhaeuser. The two disjointness checks are alternatives. If fab1 has only Ressourcen and
    // fab2 only Parkhaeuser, no branch holds and the result is false.
    return (CollectionUtils.isEmpty(fab1.getRessourcenbelegungen()) && CollectionUtils.isEmpty(fab1.getParkhausbelegungen()))
            || (CollectionUtils.isEmpty(fab2.getRessourcenbelegungen()) && CollectionUtils.isEmpty(fab2.getParkhausbelegungen()))
            || (!CollectionUtils.isEmpty(fab1.getRessourcenbelegungen()) && !CollectionUtils.isEmpty(fab2.getRessourcenbelegungen())
            // überprüfe ob auf fab1 + fab2 gleiche Ressource belegt wird:
            && Collections.disjoint(fab1.getRessourcenbelegungen().stream().map(Ressourcenbelegung::getRessource).collect(Collectors.toList()),
            fab2.getRessourcenbelegungen().stream().map(Ressourcenbelegung::getRessource).collect(Collectors.toList())))
            || (!CollectionUtils.isEmpty(fab1.getParkhausbelegungen()) && !CollectionUtils.isEmpty(fab2.getParkhausbelegungen())
            // überprüfe ob auf fab1 + fab2 gleiches Parkhaus belegt wird:
            && Collections.disjoint(fab1.getParkhausbelegungen().stream().map(Parkhausbelegung::getParkhaus).collect(Collectors.toList()),
            fab2.getParkhausbelegungen().stream().map(Parkhausbelegung::getParkhaus).collect(Collectors.toList())));
  }

  /**
   * The match is case-sensitive: "eintritt" gives the entry time, "austritt" the exit time, and
   * any other text gives null. A null event throws NullPointerException.
   */
  public static ZonedDateTime eventZeit(Zugfahrtabschnitt zab, String event) {
    if (event.equals("eintritt")) {
      return zab.getEin();
    } else if (event.equals("austritt")) {
      return zab.getAus();
    } else {
      return null;
    }
  }

  /**
   * Suche durch alle Fahrwegabschnitte =&gt; optimieren!
   */
  public static Fahrwegabschnitt findFahrwegabschnitt(Fahrweg fahrweg, String fahrwegabschnittId) {
    // Only the text after the last '#' is used; the prefix is ignored. For example "X#12" yields
    // order number 12. Across all Abschnittsfolgen of the Fahrweg, any section with Reihenfolge 12
    // is returned, and null if none matches.
    if (fahrwegabschnittId == null) {
      return null;
    }
    int index = fahrwegabschnittId.lastIndexOf("#");
    if (index < 0) {
      return null;
    }
    try {
      int reihenfolge = Integer.parseInt(fahrwegabschnittId.substring(index + 1));
      return fahrweg.getAbschnittsfolgen()
              .stream()
              .map(Abschnittsfolge::getFahrwegabschnitte)
              .flatMap(Collection::stream)
              .filter(a -> a.getReihenfolge().intValue() == reihenfolge)
              .findAny()
              .orElse(null);
    } catch (NumberFormatException e) {
      return null;
    }
  }

}
