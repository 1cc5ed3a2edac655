package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.business.AllocationSchema;
import ch.sbb.tms.pas.model.business.AllocationSchemaEvent;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.ZabBegegnungenContainer;
import ch.sbb.tms.pas.model.output.CriticalPathGraphBuilder;
import ch.sbb.tms.pas.model.output.ZugfahrtabschnittEvent;

import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.Triple;

/**
 * Methods for searching for critical edges within Parkhäuser that need to be added into the critical path graph.
 */
public final class ParkhausRulesCriticalPath {

    /**
     * In addition to non-critical edges and covertures, we also have to add critical edges to the graph, that artificially add
     * time pressure or hold up speed. Otherwise, the critical path algorithm will never choose these edges, and the
     * resulting critical path will be incomplete.
     * This algorithm looks for time slots or allocations that are not covered by a parkhaus transition, but occur in an
     * association that is validated by the algorithm implementing the ParkhausRules objects. As soon as we find such tight
     * schedules, we add an edge from the earlier event to the later one, hence bringing the two events into relation with
     * one another.
     * We essentially close the time slot that is not covered by a parkhaus transition arithmetically by the critical edge
     * between these events. The only reason for this is that any critical path algorithm will only ever pick up connected
     * events to avoid 'dead-end' paths. By introducing these edges between two events that ARE definitely correctly
     * assigned, we pretend that the time slot is smaller, shorter or less occupied. We hence allow the critical path
     * algorithm to also run through allocations as are defined by the ParkhausRules, but without actually adding these
     * edges into our resulting critical path graph (thus limiting computational complexity). Note however that these
     * critical edges should not explicitly added to the resulting graph, per the methodological requirements for visual
     * explanations.
     *
     * @param zabBegegnungenContainer The container object with all the resources and parkhäuser that potentially must be
     *                                considered
     * @param criticalPathGraph       The critical path graph that will be handed to the critical path algorithm
     * @param verkehrsplan            The schedule as provided by the network carrier
     * @param loesung                 The capacity allocation as provided by a third party, which is to be assessed
     */
    static void collectCriticalParkhausTransitions(Loesung loesung, Verkehrsplan verkehrsplan,
            ZabBegegnungenContainer zabBegegnungenContainer, CriticalPathGraphBuilder criticalPathGraph) {

        // All triples are collected first and only then added, so the graph is not changed while
        // the search runs. When searchForCriticalParkhausTransitions exits early, this loop simply
        // adds nothing.
        List<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> criticalTransitions = searchForCriticalParkhausTransitions(
                verkehrsplan, loesung, zabBegegnungenContainer.getZabBegegnungen());

        // Each triple becomes exactly one edge. Its third element is the label
        // "parkhausTransition-" plus the Parkhaus id, so all edges found in one Parkhaus carry the
        // same label.
        for (Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String> transition : criticalTransitions) {
            ZugfahrtabschnittEvent sourceVertex = transition.getFirst();
            ZugfahrtabschnittEvent targetVertex = transition.getSecond();
            criticalPathGraph.addEdge(sourceVertex, targetVertex, transition.getThird());
        }
    }

    /**
     * Throwing here also stops instantiation through reflection, not just through a normal
     * constructor call.
     */
    private ParkhausRulesCriticalPath() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Searches for critical edges for all Parkhäuser.
     * @param verkehrsplan The schedule as provided by the network carrier
     * @param loesung The capacity allocation as provided by a third party, which is to be assessed
     * @param listOfResourcesWithZabs A container object containing all resources and parkhäuser that potentially must be considered
     * @return A list of triples, containing the source vertex, the target vertex and some kind of identifier string for
     *      the edge we want to add
     */
    private static List<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> searchForCriticalParkhausTransitions(
            Verkehrsplan verkehrsplan,
            Loesung loesung,
            List<ResourceOrParkhausWithOccupyingZabs> listOfResourcesWithZabs
    ) {
        // When the shared capacity-rule check reports nothing to do, no critical edges are
        // produced and the graph stays as it is.
        if (ParkhausRulesCapacityViolations.nothingToDo(verkehrsplan, loesung)) {
            return Collections.emptyList();
        }

        // Only entries with a Parkhaus are searched. Resource entries, and Parkhaus entries whose
        // id was not found in the Verkehrsplan, have a null Parkhaus here. Both are skipped,
        // because the search later needs the Parkhaus id and Kapazitaet.
        return listOfResourcesWithZabs
                .stream()
                .filter(phWithZabs -> phWithZabs.getParkhaus() != null)
                .flatMap(ParkhausRulesCriticalPath::searchCriticalTransitionsInSpecificParkhaus)
                .collect(Collectors.toList());
    }

    /**
     * Searches in a given Parkhaus (or pseudo-Parkhaus) for critical edges.
     * <br/>
     * This algorithm looks for time slots or allocations that are not covered by a parkhaus transition, but occur in an
     * association that is validated by the algorithm implementing the ParkhausRules objects.
     * We essentially close the time slot that is not covered by a parkhaus transition arithmetically by the critical edge
     * between these events. The only reason for this is that any critical path algorithm will only ever pick up connected
     * events to avoid 'dead-end' paths. By introducing these edges between two events that ARE definitely correctly
     * assigned, we pretend that the time slot is smaller, shorter or less occupied. We hence allow the critical path
     * algorithm to also run through allocations as are defined by the ParkhausRules, but without actually adding these
     * edges into our resulting critical path graph (thus limiting computational complexity). Note however that these
     * critical edges should not explicitly added to the resulting graph, per the methodological requirements for visual
     * explanations.
     * @param parkhaus The Parkhaus to investigate
     * @return A stream of triples, containing the source vertex, the target vertex and some kind of identifier string for
     *      the edge we want to add
     */
    private static Stream<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> searchCriticalTransitionsInSpecificParkhaus(
            ResourceOrParkhausWithOccupyingZabs parkhaus) {

        // The builder collects the edges for this Parkhaus. It is turned into a stream only once,
        // after the loop.
        Stream.Builder<Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String>> criticalTransitions = Stream.builder();

        AllocationSchema allocationSchemaForThisParkhaus = AllocationSchema.fromParkhausWithOccupyingZabs(parkhaus);

        // The running occupancy starts at zero. This relies on the schema listing the events in
        // time order, so the running sum equals the occupancy at each event.
        int currentlyOccupiedCapacity = 0;

        // The value kept below is the occupancy before this event. With several events at the same
        // instant, this lets each one be checked against the state that held just before it.
        for (AllocationSchemaEvent event : allocationSchemaForThisParkhaus.getEvents()) {
            // record used capacity just before the date of a schedule change (easiest way to handle multiple events)
            int occupiedCapacityJustBefore = currentlyOccupiedCapacity;
            currentlyOccupiedCapacity += ParkhausRulesCapacityViolations.changeInOccupiedCapacity(event);

            // The last event has no successor, so it can never be the source of a critical edge.
            AllocationSchemaEvent nextEvent = allocationSchemaForThisParkhaus.getNextEvent(event);
            if (nextEvent == null) {
                continue;
            }

            // All three conditions must hold. First, no explicit path exists between the two Zabs.
            // Second, the events are at most one second apart. Third, the later change, applied to
            // the occupancy before the current event, would exceed capacity. Example: capacity 3,
            // occupancy 3 before a departure (-1), followed by an arrival (+1): 3 + 1 = 4 > 3. So
            // the arrival only fits because the departure comes first.
            if (
                !parkhaus.pathExists(event.getZab(), nextEvent.getZab()) // if path exists, an explicit transition was already added
                && timeDifferenceIsCritical(event, nextEvent)
                && nextEventWouldHaveLeadToCapacityExcess(parkhaus, nextEvent, occupiedCapacityJustBefore)
            ) {
                // The edge runs from the right element of the earlier Zab's event pair to the left
                // element of the later Zab's pair. This keeps its direction in time order.
                ZugfahrtabschnittEvent source = CriticalPathUtil.getZabEventPairForZab(event.getZab()).getRight();
                ZugfahrtabschnittEvent target = CriticalPathUtil.getZabEventPairForZab(nextEvent.getZab()).getLeft();
                Triple<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent, String> newEdge = new Triple<>(
                        source, target, "parkhausTransition-" + parkhaus.getParkhaus().getId());
                criticalTransitions.add(newEdge);
            }
        }

        return criticalTransitions.build();
    }

    private static boolean nextEventWouldHaveLeadToCapacityExcess(
            ResourceOrParkhausWithOccupyingZabs parkhaus,
            AllocationSchemaEvent nextEvent,
            int usedCapacityIncludingPreviousEvent
    ) {
        // The check is a strict "greater than", so reaching capacity exactly is allowed. Example:
        // with capacity 3, 2 + 1 = 3 is not an excess, but 3 + 1 = 4 is.
        return usedCapacityIncludingPreviousEvent + ParkhausRulesCapacityViolations.changeInOccupiedCapacity(nextEvent)
                > parkhaus.getParkhaus().getKapazitaet();
    }

    private static boolean timeDifferenceIsCritical(AllocationSchemaEvent event, AllocationSchemaEvent nextEvent) {
        // ChronoUnit.between truncates to whole seconds. A gap of 1.9 s counts as 1 and is
        // critical; a gap of 2.0 s is not. A zero gap, meaning simultaneous events, is always
        // critical.
        return ChronoUnit.SECONDS.between(event.getEventTime(), nextEvent.getEventTime()) <= 1;
    }
}
