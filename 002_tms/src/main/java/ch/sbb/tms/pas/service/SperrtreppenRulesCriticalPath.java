/*
 * Turns pairs of occupations that meet under the Sperrtreppen rules into edges of the critical
 * path graph. For each resource entry that has a Ressource, every pair of occupying Zabs from
 * different Zugfahrten is checked. A pair qualifies when the resource forbids Zugfolge, pathExists
 * reports no path between them, and one occupation begins within one second of the other's
 * release. Release means exit plus Freigabezeit. Each such pair gives one edge from the earlier
 * Zab to the later one, labelled with the resource id. nothingToDo is shared with the violation
 * checks.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.ZabBegegnungenContainer;
import ch.sbb.tms.pas.model.output.CriticalPathGraphBuilder;
import ch.sbb.tms.pas.model.output.ZugfahrtabschnittEvent;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kotlin.Triple;

/**
 * Hilfsklasse zur Erstellung der Kanten des kritischen Pfades aus den Sperrtreppenregeln.
 */
final class SperrtreppenRulesCriticalPath {

  /**
   * Collects critical resource transitions and adds them as edges to the critical path graph.
   * Generated edges are directed from an earlier zugfahrtabschnitt to a later one.
   */
  static void collectCriticalBlockingResourceTransitions(Loesung loesung, Verkehrsplan verkehrsplan, ZabBegegnungenContainer zabBegegnungenContainer,
                                                         CriticalPathGraphBuilder criticalPathGraph) {
    // All transitions are computed first; edges are then added in the order the pairs were
    // streamed.
    List<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> criticalTransitions = searchForCriticalResourceTransitions(verkehrsplan, loesung,
            zabBegegnungenContainer.getZabBegegnungen());
    for (Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String> transition : criticalTransitions) {
      var sourceVertex = transition.getFirst();
      var targetVertex = transition.getSecond();
      // The label has the form "resourceTransition-" plus the Ressource id, so several edges can
      // carry the same label.
      criticalPathGraph.addEdge(sourceVertex, targetVertex, transition.getThird());
    }
  }

  /**
   * Entries whose getRessource is null produce no edges.
   */
  private static List<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> searchForCriticalResourceTransitions(Verkehrsplan verkehrsplan,
                                                                                                                          Loesung loesung,
                                                                                                                          List<ResourceOrParkhausWithOccupyingZabs> ressourcenWithOccupyingZabs) {
    if (nothingToDo(verkehrsplan, loesung)) {
      return Collections.emptyList();
    }

    return ressourcenWithOccupyingZabs.stream()
            .filter(resWithZabs -> resWithZabs.getRessource() != null)
            .flatMap(ressourceWithZabs -> processBegegnungenCritical(ressourceWithZabs).stream())
            .collect(Collectors.toList());
  }


  /**
   * Only null is tested, so empty lists still count as present. The check is true when the
   * Verkehrsplan has neither Ressourcen nor Parkhaeuser, or has no Fahrwege, or the Loesung has no
   * Zugfahrten.
   */
  static boolean nothingToDo(Verkehrsplan verkehrsplan, Loesung loesung) {
    return (verkehrsplan.getRessourcen() == null && verkehrsplan.getParkhaeuser() == null) || verkehrsplan.getFahrwege() == null || loesung.getZugfahrten() == null;
  }


  private static List<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> processBegegnungenCritical(ResourceOrParkhausWithOccupyingZabs begegnungen) {
    // Pairs belonging to the same Zugfahrt (by equals) are never compared with each other.
    return begegnungen.streamOccupyingZabPairs()
            .filter(zabPair -> !zabPair.getLeft().zugfahrt.equals(zabPair.getRight().zugfahrt))
            .map(begegnung -> checkBelegungCritical(begegnungen, begegnung.getLeft(), begegnung.getRight()))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
  }

  /**
   * Checks two occupations. If the transition between them is critical, returns the edge from the earlier to the later Zab, otherwise null
   */
  private static Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String> checkBelegungCritical(ResourceOrParkhausWithOccupyingZabs ressourceWithZabs, Zab belegenderZab1,
                                                                                                      Zab belegenderZab2) {
    var ressource = ressourceWithZabs.getRessource();
    // The Freigabezeit is used in whole seconds.
    var freigabezeit = ressource.getFreigabezeit().getSeconds();
    var ein1 = belegenderZab1.zugfahrtabschnitt.getEin();
    var aus1 = belegenderZab1.zugfahrtabschnitt.getAus();
    var ein2 = belegenderZab2.zugfahrtabschnitt.getEin();
    var aus2 = belegenderZab2.zugfahrtabschnitt.getAus();
    // Only resources that forbid Zugfolge are considered, and only when pathExists reports false
    // for this pair. Otherwise there is no edge.
    if (!ressource.getZugfolgeErlaubt() && !ressourceWithZabs.pathExists(belegenderZab1, belegenderZab2)) {
      if (timeDifferenceBetweenOccupationsIsNotCritical(freigabezeit, ein1, aus1, ein2, aus2)) {
        return null;
      }
      // frueheren und spaeteren Zugfahrtabschnitt herausfinden
      var firstZab = belegenderZab1.zugfahrtabschnitt.getEin().isBefore(belegenderZab2.zugfahrtabschnitt.getEin()) ? belegenderZab1 : belegenderZab2;
      var secondZab = belegenderZab1.equals(firstZab) ? belegenderZab2 : belegenderZab1;
      // The edge runs from the right element of the earlier Zab's event pair to the left element
      // of the later Zab's event pair.
      ZugfahrtabschnittEvent zabEventSource = CriticalPathUtil.getZabEventPairForZab(firstZab).getRight();
      ZugfahrtabschnittEvent zabEventTarget = CriticalPathUtil.getZabEventPairForZab(secondZab).getLeft();
      return new Triple<>(zabEventSource, zabEventTarget, "resourceTransition-" + ressource.getId());
    }
    return null;
  }


  private static boolean timeDifferenceBetweenOccupationsIsNotCritical(long freigabezeit, ZonedDateTime ein1, ZonedDateTime aus1, ZonedDateTime ein2, ZonedDateTime aus2) {
    return !timeDifferenceBetweenOccupationsIsCritical(freigabezeit, ein1, aus1, ein2, aus2);
  }

  private static boolean timeDifferenceBetweenOccupationsIsCritical(long freigabezeit, ZonedDateTime ein1, ZonedDateTime aus1, ZonedDateTime ein2, ZonedDateTime aus2) {
    // The test is symmetric in both orders and tolerates one second either way. Example: aus1
    // 10:00:00, Freigabezeit 30 s and ein2 10:00:31 differ by 1 s, so the pair is critical. With
    // ein2 at 10:00:32 it is not critical, and an overlap (ein2 before the release) is not
    // critical either.
    return Math.abs(ChronoUnit.SECONDS.between(aus1.plusSeconds(freigabezeit), ein2)) <= 1 || Math.abs(ChronoUnit.SECONDS.between(aus2.plusSeconds(freigabezeit), ein1)) <= 1;
  }

  private SperrtreppenRulesCriticalPath() {
    // Throwing here also blocks instantiation through reflection.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
