/*
 * Holds one train run with its Zugfahrtabschnitt list, built by Jackson through the Lombok
 * builder. getZugfahrtabschnitteSorted orders the sections by reihenfolge, or by list position
 * where reihenfolge is null.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Builder
@Getter
@EqualsAndHashCode
@JsonDeserialize(builder = Zugfahrt.ZugfahrtBuilder.class)
public class Zugfahrt implements Serializable {
    private String funktionaleAngebotsbeschreibungId;
    private String zugnummer;
    private List<Zugfahrtabschnitt> zugfahrtabschnitte;

    @JsonIgnore  // This method sorts the Zugfahrtabschnitte.
    public List<Zugfahrtabschnitt> getZugfahrtabschnitteSorted() {

        // Returns a new list and leaves the field's order untouched. The sort is stable, so a
        // section without reihenfolge at index 2 ties with one whose reihenfolge is 2 and keeps
        // its list order.
        return zugfahrtabschnitte
            .stream()
            .sorted(Comparator.comparingInt(this::getReihenfolgeOfZugfahrtAbschnitt))
            .collect(Collectors.toList());
    }

    // falls back to the position in the list when no reihenfolge is set
    private int getReihenfolgeOfZugfahrtAbschnitt(Zugfahrtabschnitt zab) {
        return Optional.ofNullable(zab.getReihenfolge()).orElseGet(() -> zugfahrtabschnitte.indexOf(zab));
    }

    /**
     * An empty prefix lets Jackson call builder methods named exactly like the JSON properties.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static final class ZugfahrtBuilder {
    }

}
