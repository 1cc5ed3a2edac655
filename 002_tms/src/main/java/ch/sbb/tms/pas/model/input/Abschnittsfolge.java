/*
 * Groups Fahrwegabschnitt entries under an id, with Lombok accessors, equality and constructors,
 * and Jackson deserialization through the builder. The sorted getter returns a new list and leaves
 * the stored list in its given order.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@Data
@AllArgsConstructor
@Builder(builderClassName = "AbschnittsfolgeBuilder")
@JsonDeserialize(builder = Abschnittsfolge.AbschnittsfolgeBuilder.class)
public class Abschnittsfolge implements Serializable {

    private String id;
    private List<Fahrwegabschnitt> fahrwegabschnitte;

    /**
     * The stored list must be non-null; the stream sort is stable, so entries with equal keys keep
     * their list order.
     */
    public List<Fahrwegabschnitt> getFahrwegabschnitteSorted() {
        return fahrwegabschnitte.stream().sorted(Comparator.comparingInt(this::getReihenfolgeOfFahrwegabschnitt)).collect(Collectors.toList());
    }

    // Without an explicit order, the position in the list is used
    private int getReihenfolgeOfFahrwegabschnitt(Fahrwegabschnitt fab) {
        // Example: [A(5), B(null), C(null)] gives keys 5, 1, 2, so the result is B, C, A; indexOf
        // returns the first equal entry's position.
        return Optional.ofNullable(fab.getReihenfolge()).orElseGet(() -> fahrwegabschnitte.indexOf(fab));
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class AbschnittsfolgeBuilder {

    }
}
