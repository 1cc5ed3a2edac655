/*
 * Pairs an id with a list of Abschnittsfolge, each holding Fahrwegabschnitt entries; getter-only,
 * equal over both fields, and built by Jackson through the Lombok builder.
 */
package ch.sbb.tms.pas.model.input;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.io.Serializable;
import java.util.List;

@Getter
@EqualsAndHashCode
@Builder(builderClassName = "FahrwegBuilder")
@JsonDeserialize(builder = Fahrweg.FahrwegBuilder.class)
public class Fahrweg implements Serializable {

    private String id;
    /**
     * List equality depends on order, so the same sequences in another order make two instances
     * unequal.
     */
    private List<Abschnittsfolge> abschnittsfolgen;

    @JsonPOJOBuilder(withPrefix = "")
    public static class FahrwegBuilder {

    }
}
