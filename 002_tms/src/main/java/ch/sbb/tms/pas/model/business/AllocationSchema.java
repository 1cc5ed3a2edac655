/*
 * Turns the Zabs of a ResourceOrParkhausWithOccupyingZabs into a sorted timeline with one ENTRY
 * and one EXIT event per Zab, taken from the section's getEin and getAus times. Callers step
 * through the timeline with getNextEvent. At any event, zabsCurrentlyOccupyingThisParkhaus replays
 * all earlier events to find which Zabs are present.
 */
package ch.sbb.tms.pas.model.business;

import ch.sbb.tms.pas.service.ResourceOrParkhausWithOccupyingZabs;
import ch.sbb.tms.pas.service.Zab;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;

@Getter
public class AllocationSchema {

    TreeSet<AllocationSchemaEvent> events;

    public static AllocationSchema fromParkhausWithOccupyingZabs(ResourceOrParkhausWithOccupyingZabs phWithZabs) {
        List<AllocationSchemaEvent> unsortedEvents = phWithZabs.getZabs().stream()
                .flatMap(AllocationSchema::addSchemaEventsForZab)
                .collect(Collectors.toList());
        // The TreeSet orders events with AllocationSchemaEvent's comparator. Events that compare
        // equal (same time, type and id) collapse into a single entry.
        return AllocationSchema.builder()
                .events(new TreeSet<>(unsortedEvents))
                .build();
    }

    private static Stream<AllocationSchemaEvent> addSchemaEventsForZab(Zab zab) {
        return Stream.of(new AllocationSchemaEvent(zab, zab.getZugfahrtabschnitt().getEin(), AllocationSchemaEventType.ENTRY),
                         new AllocationSchemaEvent(zab, zab.getZugfahrtabschnitt().getAus(),
                                                   AllocationSchemaEventType.EXIT));
    }

    public AllocationSchemaEvent getNextEvent(AllocationSchemaEvent event) {
        // Returns the next event strictly after the given one, or null when the given event is the
        // last.
        return events.higher(event);
    }

    public Set<Zab> zabsCurrentlyOccupyingThisParkhaus(AllocationSchemaEvent event) {
        HashSet<Zab> zabsThatHaveEntered = new HashSet<>();
        HashSet<Zab> zabsThatHaveExited = new HashSet<>();
        // headSet gives only the events strictly before this one, so the event itself is handled
        // separately below.
        for (AllocationSchemaEvent previousEvent : events.headSet(event)) {
            if (previousEvent.getType() == AllocationSchemaEventType.ENTRY) {
                zabsThatHaveEntered.add(previousEvent.getZab());
            }
            else {
                zabsThatHaveExited.add(previousEvent.getZab());
            }
        }
        // Removing exits after collecting entries drops every Zab that both entered and left
        // earlier. Example: A enters at 10:00, B at 10:15, and A exits at 10:30. At A's exit event
        // the result is {A, B}, because A's own exit is not yet before the event.
        zabsThatHaveEntered.removeAll(zabsThatHaveExited);

        // An ENTRY counts its own Zab as present. EXIT events sort before ENTRY events at the same
        // time, so a Zab leaving at the instant another arrives is already removed.
        if (event.getType() == AllocationSchemaEventType.ENTRY) {
            zabsThatHaveEntered.add(event.getZab());
        }

        return zabsThatHaveEntered;
    }

    @Builder
    AllocationSchema(TreeSet<AllocationSchemaEvent> events) {
        this.events = events;
    }
}
