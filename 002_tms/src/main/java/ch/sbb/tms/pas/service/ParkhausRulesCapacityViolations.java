/*
 * Finds Parkhaus capacity excess for a solution. It walks each Parkhaus' allocation schema and
 * keeps a running sum of demand as trains enter and leave. Whenever that sum exceeds the capacity,
 * it produces a message that lists the occupying trains. LoesungValidierung calls
 * collectParkhausCapacityExcess, which adds every message as an error to the shared result.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.business.AllocationSchema;
import ch.sbb.tms.pas.model.business.AllocationSchemaEvent;
import ch.sbb.tms.pas.model.business.AllocationSchemaEventType;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Parkhaus;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.ZabBegegnungenContainer;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Search for capacity excess within every Parkhaus' AllocationSchema
 */
final class ParkhausRulesCapacityViolations {

  private static final Logger log = LoggerFactory.getLogger(ParkhausRulesCapacityViolations.class);

  /**
   * Each message becomes a separate error, so one Parkhaus can contribute several.
   */
  static void collectParkhausCapacityExcess(Loesung loesung, Verkehrsplan verkehrsplan,
      ZabBegegnungenContainer zabBegegnungenContainer, LoesungValidierungResultat validationResult) {
    List<String> errors = checkForCapacityExcess(verkehrsplan, loesung, zabBegegnungenContainer.getZabBegegnungen());
    for (String error : errors) {
      validationResult.addError(error);
    }
  }

  private static List<String> checkForCapacityExcess(Verkehrsplan verkehrsplan, Loesung loesung,
      List<ResourceOrParkhausWithOccupyingZabs> listOfResourcesWithZabs) {
    // When the plan lacks both resources and Parkhaeuser, or lacks Fahrwege, or the solution lacks
    // trains, no check runs.
    if (nothingToDo(verkehrsplan, loesung)) {
      return Collections.emptyList();
    }

    // Occupation entries without a Parkhaus are plain resources and are skipped here.
    return listOfResourcesWithZabs.stream()
        .filter(phWithZabs -> phWithZabs.getParkhaus() != null)
        .flatMap(phWithZabs ->
            searchForCapacityExcessInSpecificParkhaus(phWithZabs).stream()).collect(Collectors.toList());
  }

  /**
   * Events are processed in the order the schema returns them. A message is added after every
   * event that leaves the total above capacity. For example, with capacity 2 and three trains each
   * needing 1, the total reaches 1, 2, 3 and a violation is recorded at the third entry. A fourth
   * entry adds another.
   */
  private static List<String> searchForCapacityExcessInSpecificParkhaus(ResourceOrParkhausWithOccupyingZabs parkhaus) {
    List<String> capacityExcessViolations = new ArrayList<>();
    AllocationSchema allocationSchemaForThisParkhaus = AllocationSchema.fromParkhausWithOccupyingZabs(parkhaus);
    int runningTotalOfOccupiedCapacity = 0;
    for (AllocationSchemaEvent event : allocationSchemaForThisParkhaus.getEvents()) {
      runningTotalOfOccupiedCapacity += changeInOccupiedCapacity(event);
      if (runningTotalOfOccupiedCapacity > parkhaus.getParkhaus().getKapazitaet()) {
        // grab all currently occupying a Parkhaus and throw into rule violation string.
        capacityExcessViolations.add(
            getDefaultParkhausRuleViolationText(allocationSchemaForThisParkhaus
                .zabsCurrentlyOccupyingThisParkhaus(event), parkhaus.getParkhaus()));
      }
    }
    return capacityExcessViolations;
  }


  /**
   * Entry events add the section's Parkhaus demand and every other event type subtracts it.
   */
  static int changeInOccupiedCapacity(AllocationSchemaEvent event) {
    if (event.getType() == AllocationSchemaEventType.ENTRY) {
      return event.getZab().getParkhausbelegung().getBedarf();
    } else {
      return -event.getZab().getParkhausbelegung().getBedarf();
    }
  }

  /**
   * Each list keeps the iteration order of the set, so the n-th train id, section id and in-out
   * time range refer to the same allocation.
   */
  private static String getDefaultParkhausRuleViolationText(Set<Zab> allocations, Parkhaus parkhaus) {
    return String.format("Parkhaus capacity excess, "
            + "Parkhaus: \"%s\", "
            + "Capacity: %s, "
            + "fAs: \"%s\", "
            + "FABs: \"%s\", "
            + "Zeiten ein-aus: %s",
        parkhaus.getId(),
        parkhaus.getKapazitaet(),
        allocations.stream()
            .map(a -> a.getZugfahrt().getFunktionaleAngebotsbeschreibungId())
            .collect(Collectors.joining("\" / \"")),
        allocations.stream()
            .map(Zab::getFahrwegabschnittId)
            .collect(Collectors.joining("\" / \"")),
        allocations.stream()
            .map(a -> a.zugfahrtabschnitt.getEin().toString()
                + "-" + a.zugfahrtabschnitt.getAus().toString())
            .collect(Collectors.joining(" / ")));
  }


  // a model with empty collections is not "empty" in this sense here
  static boolean nothingToDo(Verkehrsplan verkehrsplan, Loesung loesung) {
    // For example, Ressourcen null with Parkhaeuser as an empty list still proceeds, because only
    // two nulls together count as nothing.
    return ((verkehrsplan.getRessourcen() == null) && (verkehrsplan.getParkhaeuser() == null))
        || (verkehrsplan.getFahrwege() == null)
        || (loesung.getZugfahrten() == null);
  }

  /**
   * Throws even when reached through reflection, so no instance can exist.
   */
  private ParkhausRulesCapacityViolations() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
