/*
 * Represents one ENTRY or EXIT of a Zab at a given time, with a total order used by the TreeSet in
 * AllocationSchema. Events are ordered by time, then by type, then by the Zugfahrt's
 * getFunktionaleAngebotsbeschreibungId. EXIT is declared before ENTRY in the enum, so at equal
 * times exits sort first.
 */
package ch.sbb.tms.pas.model.business;

import ch.sbb.tms.pas.service.Zab;

import java.time.ZonedDateTime;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class AllocationSchemaEvent implements Comparable<AllocationSchemaEvent> {

    Zab zab;
    ZonedDateTime eventTime;
    AllocationSchemaEventType type;

    /**
     * Two events with equal time, type and id compare as 0, so a sorted set keeps only one of
     * them.
     */
    public static final Comparator<AllocationSchemaEvent> COMPARATOR = Comparator.comparing(AllocationSchemaEvent::getEventTime)
            .thenComparing(AllocationSchemaEvent::getType)
            .thenComparing(AllocationSchemaEvent::getFunktionaleAngebotsbeschreibungId);

    /**
     * Tiebreaker for the comparator, read through zab.getZugfahrt().
     */
    private String getFunktionaleAngebotsbeschreibungId() {
        return zab.getZugfahrt().getFunktionaleAngebotsbeschreibungId();
    }

    @Override
    public int compareTo(@NotNull AllocationSchemaEvent o) {
        return COMPARATOR.compare(this, o);
    }

    public AllocationSchemaEvent(Zab zab, ZonedDateTime eventTime, AllocationSchemaEventType type) {
        this.zab = zab;
        this.eventTime = eventTime;
        this.type = type;
    }

    public Zab getZab() {
        return zab;
    }

    public ZonedDateTime getEventTime() {
        return eventTime;
    }

    public AllocationSchemaEventType getType() {
        return type;
    }
}
