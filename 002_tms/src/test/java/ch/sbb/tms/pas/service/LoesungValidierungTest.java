package ch.sbb.tms.pas.service;

import static org.assertj.core.api.Assertions.assertThat;

import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.input.Abschnittsfolge;
import ch.sbb.tms.pas.model.input.Fahrwegabschnitt;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.CriticalPathGraph;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;
import ch.sbb.tms.pas.model.output.RegelVerletzung;
import ch.sbb.tms.pas.model.output.RegelVerletzung.Severity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The rules of the four Drools sessions and the Java rule classes, run by LoesungValidierung on
 * the example input (examples/*.json) with one change per case.
 */
public class LoesungValidierungTest {

    private static AnnotationConfigApplicationContext context;
    private static LoesungValidierung validierung;

    /**
     * A plain Jackson mapper built outside the Spring context, used both to read the examples and
     * to bind them to the model.
     */
    private final ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();
    private ObjectNode vp;
    private ObjectNode loesung;

    @BeforeClass
    public static void startRules() {
        // A context made of this one class only; no web layer, store or broker is started.
        context = new AnnotationConfigApplicationContext(LoesungValidierung.class);
        validierung = context.getBean(LoesungValidierung.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Before
    public void readExamples() throws Exception {
        // Read anew for each test, so changes one test makes never reach another.
        vp = (ObjectNode) mapper.readTree(new File("examples/verkehrsplan.json"));
        loesung = (ObjectNode) mapper.readTree(new File("examples/loesung.json"));
    }

    @Test
    public void emptyLoesungIsRejectedWithoutObjectiveValue() {
        loesung.putArray("zugfahrten");
        LoesungValidierungResultat result = validate().getLeft();
        assertThat(errors(result)).containsExactly("Lösungsvalidierung abgebrochen, Lösung enthält keine Züge.");
        assertThat(result.getObjectiveValue()).isNull();
    }

    @Test
    public void zugfahrtWithoutFaStopsTheRuleValidation() {
        zugfahrt(1).put("funktionaleAngebotsbeschreibungId", "FA9");
        LoesungValidierungResultat result = validate().getLeft();
        // Two errors: the first names the Zugfahrt and the unknown FA id, the second reports that
        // rule validation stopped.
        assertThat(errors(result)).hasSize(2);
        assertThat(errors(result).get(0)).contains("Zugfahrt ohne funktionale Angebotsbeschreibung", "\"202\"", "\"FA9\"");
        assertThat(errors(result).get(1)).startsWith("Regelvalidierung abgebrochen");
        // The objective value still counts the Zugfahrt whose FA is known: 4 minutes delay + 1.5.
        assertThat(result.getObjectiveValue()).isEqualTo(5.5f);
    }

    @Test
    public void solverObjectiveValueMayDifferByOneAtMost() {
        // The computed value is 7.00; a solver value of 9 differs by 2, more than the allowed 1,
        // which gives a warning.
        loesung.with("properties").put("objValue", 9);
        assertThat(warnings(validate().getLeft())).containsExactly(
                "Zielfunktionswert weicht vom Wert des Solvers ab: abs(7.00 - 9.00) > 1");

        // Given as a string, 7.9 differs by 0.9 and passes, so a string objValue is read as a
        // number.
        loesung.with("properties").put("objValue", "7.9");
        assertThat(warnings(validate().getLeft())).isEmpty();
    }

    @Test
    public void objectiveValueIsInvalidForAMissingZugfahrtUnlessTheStatusIsPartial() {
        ((ArrayNode) loesung.get("zugfahrten")).remove(1);
        // With the second Zugfahrt removed and a status that does not mark a partial result, the
        // objective value is -1.
        assertThat(validate().getLeft().getObjectiveValue()).isEqualTo(-1f);

        // This status accepts the partial result, so the remaining Zugfahrt is scored as in
        // zugfahrtWithoutFaStopsTheRuleValidation: 5.5.
        loesung.with("properties").put("status", "Result up to planning priority 1");
        assertThat(validate().getLeft().getObjectiveValue()).isEqualTo(5.5f);
    }

    @Test
    public void verknuepfungIsBrokenWhenItsAufEventLiesBeforeItsVonEvent() {
        // In the unchanged example, the Verknuepfung of FA1's F1#2 points to FA2's eintritt at
        // 08:04, one minute before FA1's austritt at 08:05.
        Tuple<LoesungValidierungResultat, CriticalPathGraph> broken = validate();
        assertThat(errors(broken.getLeft())).filteredOn(m -> m.startsWith("Verknüpfung verletzt")).containsExactly(
                "Verknüpfung verletzt (anschluss), fAs: \"FA1\" / \"FA2\", FABs: \"F1#2\" / \"F1#2\", "
                        + "eintritt 2024-03-04T08:04Z[UTC] ist vor austritt 2024-03-04T08:05Z[UTC]");
        // The critical path edge runs forward in time: from FA2's entry into B to FA1's exit from B.
        assertThat(verknuepfungEdge(broken.getRight())).isEqualTo("FA2-1 -> FA1-2");

        // Linked to FA2's austritt instead, no violation is reported, and the edge runs from FA1's
        // exit from B to FA2's exit.
        verknuepfung().put("aufEvent", "austritt");
        Tuple<LoesungValidierungResultat, CriticalPathGraph> kept = validate();
        assertThat(errors(kept.getLeft())).noneMatch(m -> m.startsWith("Verknüpfung verletzt"));
        assertThat(verknuepfungEdge(kept.getRight())).isEqualTo("FA1-2 -> FA2-2");

        // An aufEvent other than eintritt or austritt yields no Verknuepfung violation.
        verknuepfung().put("aufEvent", "ankunft");
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Verknüpfung verletzt"));
    }

    @Test
    public void criticalPathHoldsEveryZugfahrtabschnittAndTheCriticalTransitions() {
        CriticalPathGraph graph = validate().getRight();
        assertThat(graph.getZugfahrtabschnittEdges()).hasSize(6);
        assertThat(graph.getZugfahrtabschnittEvents()).hasSize(8);
        // R2 is released (Freigabezeit 0) at the very second FA2 enters it.
        assertThat(graph.getTransitionEdges()).extracting(CriticalPathGraph.Edge::getEvent)
                .containsExactly("resourceTransition-R2,FA1-3,FA2-2");
    }

    @Test
    public void parkhausCapacityExcessOnlyWhileOccupationsOverlap() {
        // In the example, FA2 enters P1 while FA1 is still inside, more than P1 holds.
        assertThat(errors(validate().getLeft())).anyMatch(m -> m.startsWith("Parkhaus capacity excess, Parkhaus: \"P1\""));

        // FA2 enters P1 the moment FA1 leaves it: no excess, but a critical Parkhaus transition
        // (the Verknuepfung is moved off these two events, whose edge would take their place).
        zab(1, 1).put("ein", "2024-03-04T08:05:00Z");
        verknuepfung().put("aufEvent", "austritt");
        Tuple<LoesungValidierungResultat, CriticalPathGraph> result = validate();
        assertThat(errors(result.getLeft())).noneMatch(m -> m.startsWith("Parkhaus capacity excess"));
        assertThat(result.getRight().getTransitionEdges()).extracting(CriticalPathGraph.Edge::getEvent)
                .contains("parkhausTransition-P1,FA1-2,FA2-1");

        // With the overlapping entry restored but room for two, there is no excess either.
        zab(1, 1).put("ein", "2024-03-04T08:04:00Z");
        ((ObjectNode) vp.at("/parkhaeuser/0")).put("kapazitaet", 2);
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Parkhaus capacity excess"));
    }

    @Test
    public void sperrtreppeConflictUnlessReleasedInTimeOrLinkedByUmlauf() {
        // With a Freigabezeit of 60 s, R1 is not released in time for the next occupation.
        String conflict = "Belegungskonflikt (Sperrtreppe), Freigabezeit[s]: 60, Ressource: \"R1\"";
        assertThat(errors(validate().getLeft())).anyMatch(m -> m.startsWith(conflict));

        ((ObjectNode) vp.at("/ressourcen/0")).put("freigabezeit", "PT30S");
        // At 30 s the conflict disappears, so the gap between the two occupations of R1 lies
        // between 30 and 60 seconds.
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Belegungskonflikt"));

        ((ObjectNode) vp.at("/ressourcen/0")).put("freigabezeit", "PT60S");
        ((ArrayNode) vorgabe(0, 0).putArray("verknuepfungen")).addObject().put("typ", "umlauf")
                .put("vonEvent", "austritt").put("aufFaId", "FA2").put("aufAbschnittskennzeichen", "A")
                .put("aufEvent", "eintritt");
        // Back at 60 s, an umlauf Verknuepfung from the austritt of FA1's first Abschnittsvorgabe
        // to FA2's eintritt into A lets the occupations follow each other without conflict.
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Belegungskonflikt"));
    }

    @Test
    public void zugfolgeInTheSameDirectionNeedsTheZugfolgezeit() {
        ObjectNode r1 = (ObjectNode) vp.at("/ressourcen/0");
        // With zugfolgezeit 120 s the example passes and with 180 s it fails, so the headway of
        // the two trains on R1 lies between those values.
        r1.put("zugfolgeErlaubt", true).put("zugfolgezeit", "PT120S");
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Belegungskonflikt"));

        r1.put("zugfolgezeit", "PT180S");
        assertThat(errors(validate().getLeft())).anyMatch(m -> m.startsWith(
                "Belegungskonflikt (Zugfolgezeit gleiche Richtung: ost), Zugfolgezeit[s]: 180, Ressource: \"R1\""));
    }

    @Test
    public void zugfahrtabschnittMustLieOnTheFahrweg() {
        // F1#9 is not among the Fahrwegabschnitte of Fahrweg F1.
        zab(0, 2).put("fahrwegabschnittId", "F1#9");
        assertThat(errors(validate().getLeft())).contains(
                "Fahrwegabschnitt nicht im Fahrweg, fA: \"FA1\", FAB: \"F1#9\", Fahrweg: \"F1\"");
    }

    @Test
    public void consecutiveZugfahrtabschnitteMustBeNeighboursInTheFahrweg() {
        // The example's sequence is contiguous; removing FA1's second Zugfahrtabschnitt below
        // leaves F1#1 directly before F1#3, skipping F1#2.
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Fahrwegabschnitte nicht benachbart"));

        ((ArrayNode) zugfahrt(0).get("zugfahrtabschnitte")).remove(1);
        assertThat(errors(validate().getLeft())).contains(
                "Fahrwegabschnitte nicht benachbart im Fahrweg, fA: \"FA1\", FABs: \"F1#1\" / \"F1#3\", Fahrweg: \"F1\"");
    }

    @Test
    public void neighboursInOtherAbschnittsfolgenMeetAtAVerzweigung() {
        // a1 and a2 follow each other in A. a1 leaves through Verzweigung W1, and b1, the first of
        // B, can be entered from W2 or W1.
        Fahrwegabschnitt a1 = Fahrwegabschnitt.builder().reihenfolge(1).nachVerzweigungen(List.of("W1")).build();
        Fahrwegabschnitt a2 = Fahrwegabschnitt.builder().reihenfolge(2).build();
        Fahrwegabschnitt b1 = Fahrwegabschnitt.builder().reihenfolge(1).vonVerzweigungen(List.of("W2", "W1")).build();
        Abschnittsfolge a = new Abschnittsfolge("A", List.of(a1, a2));
        Abschnittsfolge b = new Abschnittsfolge("B", List.of(b1));

        // Order matters: a2 before a1 is no neighbour pair. a2 has no nachVerzweigungen, so it
        // meets b1 at none.
        assertThat(RuleUtil.isBenachbartImFahrweg(Pair.of(a1, a2), Pair.of(a, a))).isTrue();
        assertThat(RuleUtil.isBenachbartImFahrweg(Pair.of(a2, a1), Pair.of(a, a))).isFalse();
        assertThat(RuleUtil.isBenachbartImFahrweg(Pair.of(a1, b1), Pair.of(a, b))).isTrue();
        assertThat(RuleUtil.isBenachbartImFahrweg(Pair.of(a2, b1), Pair.of(a, b))).isFalse();
    }

    @Test
    public void earlyEntryOrExitIsAnErrorButDelayIsNot() {
        // An ausMin of 08:11 on FA1's third Abschnittsvorgabe lies after FA1's exit at 08:10,
        // which is therefore too early. FA2's entry at 08:02:30, before einMin 08:03, is an early
        // entry already present in the example.
        vorgabe(0, 2).put("ausMin", "2024-03-04T08:11:00Z");
        LoesungValidierungResultat result = validate().getLeft();
        assertThat(errors(result)).filteredOn(m -> m.startsWith("Zugfahrtabschnitt zu früh")).containsExactlyInAnyOrder(
                "Zugfahrtabschnitt zu früh, fA: \"FA2\", FAB: \"F1#1\", Zeiten ein-aus: 2024-03-04T08:02:30Z[UTC]-2024-03-04T08:04Z[UTC], "
                        + "einMin-ausMin: 2024-03-04T08:03Z[UTC]-null",
                "Zugfahrtabschnitt zu früh, fA: \"FA1\", FAB: \"F1#3\", Zeiten ein-aus: 2024-03-04T08:05Z[UTC]-2024-03-04T08:10Z[UTC], "
                        + "einMin-ausMin: null-2024-03-04T08:11Z[UTC]");
        // FA1 leaves C two minutes after ausMax: delay (factor 2) in the objective value only.
        assertThat(result.getDetails()).containsEntry("Verspaetungsminuten", "4.0").containsEntry("Fahrwegpenalty", "3.0");
    }

    @Test
    public void stopMustLastAtLeastTheMinHaltezeit() {
        // The example stop in F1#2 lasts from 08:02 to 08:05, 180 s, under the 300 s minimum.
        String shortStop = "Haltezeit zu kurz, fA: \"FA1\", FAB: \"F1#2\", "
                + "Zeiten ein-aus: 2024-03-04T08:02Z[UTC]-2024-03-04T08:05Z[UTC], minHaltezeit[s]: 300";
        assertThat(errors(validate().getLeft())).contains(shortStop);

        // PT3M is exactly 180 s, and a stop equal to the minimum is accepted.
        vorgabe(0, 1).put("minHaltezeit", "PT3M");
        assertThat(errors(validate().getLeft())).noneMatch(m -> m.startsWith("Haltezeit zu kurz"));
    }

    /**
     * Binds the current trees on each call, so every change made since takes effect; the
     * parameters come from the Verkehrsplan itself.
     */
    private Tuple<LoesungValidierungResultat, CriticalPathGraph> validate() {
        try {
            Verkehrsplan verkehrsplan = mapper.treeToValue(vp, Verkehrsplan.class);
            return validierung.validateAndGenerateCriticalPath(LoesungValidierungInput.builder()
                    .verkehrsplan(verkehrsplan)
                    .loesung(mapper.treeToValue(loesung, Loesung.class))
                    .parameters(verkehrsplan.getParameters())
                    .build());
        } catch (Exception e) {
            // Checked exceptions of binding and validation are rethrown unchecked, so the tests
            // need not declare them.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> errors(LoesungValidierungResultat result) {
        return messages(result, Severity.error);
    }

    private static List<String> warnings(LoesungValidierungResultat result) {
        return messages(result, Severity.warning);
    }

    /**
     * Uses the result's own filter by severity and keeps only the messages, in the result's order.
     */
    private static List<String> messages(LoesungValidierungResultat result, Severity severity) {
        return result.getRegelVerletzungen(severity).stream().map(RegelVerletzung::getMessage).collect(Collectors.toList());
    }

    /**
     * Asserts there is exactly one Verknuepfung edge and renders it as FA id and sequence number
     * of source and target, such as FA2-1 -> FA1-2.
     */
    private static String verknuepfungEdge(CriticalPathGraph graph) {
        assertThat(graph.getVerknuepfungEdges()).hasSize(1);
        CriticalPathGraph.Edge edge = graph.getVerknuepfungEdges().iterator().next();
        return edge.getSource().getFunktionaleAngebotsbeschreibungId() + "-" + edge.getSource().getSequenceNumber() + " -> "
                + edge.getTarget().getFunktionaleAngebotsbeschreibungId() + "-" + edge.getTarget().getSequenceNumber();
    }

    /**
     * A JSON pointer into the Loesung with zero-based indices, so zugfahrt(1) is the second
     * Zugfahrt; an absent path gives a missing node and the cast fails.
     */
    private ObjectNode zugfahrt(int index) {
        return (ObjectNode) loesung.at("/zugfahrten/" + index);
    }

    private ObjectNode zab(int zugfahrt, int index) {
        return (ObjectNode) zugfahrt(zugfahrt).at("/zugfahrtabschnitte/" + index);
    }

    /**
     * Addresses the index-th Abschnittsvorgabe of the fa-th FA, both zero-based.
     */
    private ObjectNode vorgabe(int fa, int index) {
        return (ObjectNode) vp.at("/funktionaleAngebotsbeschreibungen/" + fa + "/abschnittsvorgaben/" + index);
    }

    /**
     * The first Verknuepfung of FA1's second Abschnittsvorgabe (F1#2), the one the Verknuepfung
     * tests change.
     */
    private ObjectNode verknuepfung() {
        return (ObjectNode) vorgabe(0, 1).at("/verknuepfungen/0");
    }
}
