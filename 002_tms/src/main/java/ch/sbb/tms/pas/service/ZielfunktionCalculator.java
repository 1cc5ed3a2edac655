/*
 * Computes a two-part objective value for a solver Loesung against its Verkehrsplan: weighted
 * delay minutes and the summed section penalties. calc first rejects solutions that are empty or
 * incomplete without an accepted status, then indexes the plan's FunktionaleAngebotsbeschreibungen
 * and Fahrwege by id and scores each Zugfahrt through calcObjValue. calcObjValue links the
 * Zugfahrt's sections to the route's sections through getFabId keys, picks out the tagged sections
 * whose tag matches the Zugfahrt section's Abschnittsvorgabe, and adds up lateness and penalties.
 * The per-train results are combined by ObjectiveValue.collector.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.ObjectiveValue;
import ch.sbb.tms.pas.model.input.Abschnittsfolge;
import ch.sbb.tms.pas.model.input.Abschnittsvorgabe;
import ch.sbb.tms.pas.model.input.Fahrweg;
import ch.sbb.tms.pas.model.input.Fahrwegabschnitt;
import ch.sbb.tms.pas.model.input.FunktionaleAngebotsbeschreibung;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.Zugfahrt;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public final class ZielfunktionCalculator {
    /**
     * Calculate the objective value of the specified solution.
     *
     * @param verkehrsplan the Verkehrsplan
     * @param loesung      Lösung
     * @return Objective value
     */
    static ObjectiveValue calc(Verkehrsplan verkehrsplan, Loesung loesung) {
        // An empty or null Zugfahrten list is always invalid; a count mismatch is invalid only
        // together with the status condition, because && binds tighter than ||.
        if (CollectionUtils.isEmpty(loesung.getZugfahrten()) ||
                (loesung.getZugfahrten().size() != verkehrsplan.getFunktionaleAngebotsbeschreibungen().size()) &&
                (loesung.getProperties().containsKey("status") &&
                        !Objects.toString(loesung.getProperties().get("status")).contains(
                                "Result up to planning priority"))) {// not all Zugfahrten AND status present AND
            // status not "Result up to..."
            return new ObjectiveValue(-1f, -1f); // Hard-coded Invalid solution
        }

        // This toMap has no merge function, so two FunktionaleAngebotsbeschreibungen with the same
        // id throw IllegalStateException.
        Map<String, FunktionaleAngebotsbeschreibung> funktionaleAngebotsbeschreibungen =
                verkehrsplan.getFunktionaleAngebotsbeschreibungen()
                        .stream()
                        .collect(Collectors.toMap(FunktionaleAngebotsbeschreibung::getId, Function.identity()));
        Map<String, Fahrweg> fahrwege = verkehrsplan.getFahrwege().stream()
                .collect(Collectors.toMap(Fahrweg::getId, Function.identity(), (a1, a2) -> a1)); //a1 or a2 should not
        // matter

        return loesung.getZugfahrten().stream()
                .filter(zugfahrt -> !CollectionUtils.isEmpty(zugfahrt.getZugfahrtabschnitte()))
                .map(zf -> {
                    // A Zugfahrt whose FunktionaleAngebotsbeschreibung or Fahrweg cannot be found
                    // maps to null and is dropped by the nonNull filter, so it adds nothing to the
                    // result.
                    FunktionaleAngebotsbeschreibung fa = funktionaleAngebotsbeschreibungen.get(zf
                            .getFunktionaleAngebotsbeschreibungId());
                    if (fa == null) {
                        return null;
                    }
                    Fahrweg fahrweg = fahrwege.get(fa.getFahrweg());
                    if (fahrweg == null) {
                        return null;
                    }
                    return calcObjValue(zf, fa, fahrweg);
                })
                .filter(Objects::nonNull)
                .collect(ObjectiveValue.collector());
    }

    private static ObjectiveValue calcObjValue(Zugfahrt zugfahrt, FunktionaleAngebotsbeschreibung fa, Fahrweg fahrweg) {
        // Keys are the Fahrwegabschnitt ids stored on each Zugfahrtabschnitt, which must use the
        // getFabId format to match; for example, Fahrweg "F1" with Reihenfolge 3 gives "F1#3".
        Map<String, Zugfahrtabschnitt> zugfahrtabschnitte = zugfahrt.getZugfahrtabschnitte().stream()
                .collect(Collectors.toMap(
                        Zugfahrtabschnitt::getFahrwegabschnittId,
                        Function.identity(),
                        (a1, a2) -> a1
                ));//a1 or a2 should not matter

        //all Fahrwegabschnitte contained in the Loesung
        List<Fahrwegabschnitt> loesungFahrwegabschnitte = fahrweg.getAbschnittsfolgen().stream()
                .map(Abschnittsfolge::getFahrwegabschnitte)
                .flatMap(Collection::stream)
                .filter(isFabContainedInLoesung(fahrweg, zugfahrtabschnitte))
                .collect(Collectors.toList());

        //only the Fahrwegabschnitte that are in the Loesung and have a matching (Abschnittsvorgabe) key
        Map<String, Fahrwegabschnitt> fahrwegabschnitte = loesungFahrwegabschnitte.stream()
                .filter(fab -> !CollectionUtils.isEmpty(fab.getAbschnittskennzeichen()))
                .filter(isFabContainedInLoesungAndHasAbschnittsvorgabe(fahrweg, zugfahrtabschnitte))
                .flatMap(fab -> fab.getAbschnittskennzeichen().stream()
                        .map(tag -> new AbstractMap.SimpleEntry<>(tag, fab)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Sections that match a tag go into a map with no merge function, so two contained
        // sections carrying the same tag throw IllegalStateException.
        Double verspaetungsMinuten = 0.0;
        for (final Abschnittsvorgabe av : fa.getAbschnittsvorgaben()) {
            final Fahrwegabschnitt fahrwegabschnitt = fahrwegabschnitte.get(av.getAbschnittskennzeichen());

            // If no contained, tagged section carries this Abschnittsvorgabe's tag, the vorgabe
            // adds no delay.
            if (fahrwegabschnitt == null) {
                continue;
            }
            Zugfahrtabschnitt zugfahrtabschnitt = zugfahrtabschnitte.get(getFabId(fahrweg, fahrwegabschnitt));
            if (av.getEinVerspaetungsfaktor() != null && av.getEinMax() != null && zugfahrtabschnitt != null &&
                    zugfahrtabschnitt.getEin() != null) {
                final Integer einVerspaetungsfaktor = av.getEinVerspaetungsfaktor();
                final ZonedDateTime abMax = av.getEinMax();
                // Whole seconds are divided by 60 as a float; for example, a max of 10:00 and an
                // entry time of 10:03:30 give 210 / 60 = 3.5 minutes.
                final float deltaT = (float) ChronoUnit.SECONDS.between(abMax, zugfahrtabschnitt
                        .getEin()) / 60; // deltaT in minutes
                // Early entries give a negative deltaT, which is clamped to 0, so they never
                // reduce the sum; with 3.5 minutes and factor 2, this adds 7.0.
                verspaetungsMinuten += Math.max(deltaT, 0) * einVerspaetungsfaktor;
            }
            if (av.getAusVerspaetungsfaktor() != null && av.getAusMax() != null && zugfahrtabschnitt != null &&
                    zugfahrtabschnitt.getAus() != null) {
                final Integer ausVerspaetungsfaktor = av.getAusVerspaetungsfaktor();
                final ZonedDateTime anMax = av.getAusMax();
                final float deltaT = (float) ChronoUnit.SECONDS.between(anMax, zugfahrtabschnitt.getAus()) / 60;
                verspaetungsMinuten += Math.max(deltaT, 0) * ausVerspaetungsfaktor;
            }
        }
        //sum all Penalties from the Fahrwegabschnitte that are contained in the Loesung
        Double fahrwegPenalty = loesungFahrwegabschnitte.stream()
                .filter(fab -> fab.getPenalty() != null)
                .mapToDouble(Fahrwegabschnitt::getPenalty)
                .sum();
        // The penalty covers every contained section, including sections without tags, while the
        // delay covers only sections matched to an Abschnittsvorgabe.
        return new ObjectiveValue(verspaetungsMinuten.floatValue(), fahrwegPenalty.floatValue());
    }

    private static String getFabId(Fahrweg fahrweg, Fahrwegabschnitt fab) {
        // This key joins Zugfahrtabschnitte to Fahrwegabschnitte, so it must stay in step with how
        // the solver writes getFahrwegabschnittId.
        return fahrweg.getId() + "#" + fab.getReihenfolge();
    }

    private static Predicate<Fahrwegabschnitt> isFabContainedInLoesungAndHasAbschnittsvorgabe(Fahrweg fahrweg,
                                                                                              Map<String, Zugfahrtabschnitt> zugfahrtabschnitte) {
        // The map lookup cannot return null here, because this predicate runs only on sections
        // that already passed isFabContainedInLoesung.
        return fab -> fab.getAbschnittskennzeichen().contains(zugfahrtabschnitte.get(
                getFabId(fahrweg, fab)).getAbschnittsvorgabe());
    }

    private static Predicate<Fahrwegabschnitt> isFabContainedInLoesung(Fahrweg fahrweg,
                                                                       Map<String, Zugfahrtabschnitt> zugfahrtabschnitte) {
        return fab -> zugfahrtabschnitte.containsKey(getFabId(fahrweg, fab));
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ZielfunktionCalculator() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
