/*
 * Holds an objective as two floats, verspaetungsMinuten and fahrwegPenalty, that getObjValue adds
 * into one value. A -1 in either float marks the whole value as invalid. The nested collector
 * reduces a stream of ObjectiveValues into one by summing each float separately in a builder and
 * then building the result. Jackson deserializes through the same builder.
 */
package ch.sbb.tms.pas.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Objective Value
 * Statt einem Wert für den ObjValue liefern wir (float, float) zurück:
 * - Verspaetungsminuten
 * - Fahrwegzuweisungen
 */
@Builder
@Value
@AllArgsConstructor
@JsonDeserialize(builder = ObjectiveValue.ObjectiveValueBuilder.class)
public class ObjectiveValue {

    float verspaetungsMinuten;
    float fahrwegPenalty;

    // -1 in einem der beiden Werte bedeutet: kein gültiger Wert
    public float getObjValue() {
        // The -1 check is an exact float comparison. For example, (12.5, 3) gives 15.5, while (-1,
        // 3) gives -1.
        return verspaetungsMinuten != -1 && fahrwegPenalty != -1 ? verspaetungsMinuten + fahrwegPenalty : -1f;
    }

    public static ObjectiveValueCollector collector() {
        return new ObjectiveValueCollector();
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class ObjectiveValueBuilder {
    }

    public static class ObjectiveValueCollector implements Collector<ObjectiveValue, ObjectiveValueBuilder, ObjectiveValue> {

        private ObjectiveValueCollector() {
        }

        @Override
        public Supplier<ObjectiveValueBuilder> supplier() {
            // Lombok builder fields start at 0, so an empty stream collects to (0, 0), whose
            // getObjValue is 0.
            return ObjectiveValue::builder;
        }

        @Override
        public BiConsumer<ObjectiveValueBuilder, ObjectiveValue> accumulator() {
            // Reads the builder's fields directly and adds each input's two floats to them. A -1
            // input is summed like any number, not treated as invalid: (5, 2) followed by (-1, 2)
            // accumulates to (4, 4).
            return (b, t) -> {
                b.verspaetungsMinuten(b.verspaetungsMinuten + t.verspaetungsMinuten);
                b.fahrwegPenalty(b.fahrwegPenalty + t.fahrwegPenalty);
            };
        }

        @Override
        public BinaryOperator<ObjectiveValueBuilder> combiner() {
            // Merges partial results from a parallel stream by adding b2's sums into b1 and
            // returning b1.
            return (b1, b2) -> {
                b1.verspaetungsMinuten(b1.verspaetungsMinuten + b2.verspaetungsMinuten);
                b1.fahrwegPenalty(b1.fahrwegPenalty + b2.fahrwegPenalty);
                return b1;
            };
        }

        @Override
        public Function<ObjectiveValueBuilder, ObjectiveValue> finisher() {
            return ObjectiveValueBuilder::build;
        }

        @Override
        public Set<Characteristics> characteristics() {
            // UNORDERED is declared because summation does not depend on input order.
            // IDENTITY_FINISH is left out because the finisher must build an ObjectiveValue from
            // the builder.
            return Sets.immutableEnumSet(Characteristics.UNORDERED);
        }
    }
}
