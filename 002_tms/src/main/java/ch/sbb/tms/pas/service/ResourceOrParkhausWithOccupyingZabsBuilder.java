package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Abschnittsfolge;
import ch.sbb.tms.pas.model.input.Abschnittsvorgabe;
import ch.sbb.tms.pas.model.input.Fahrweg;
import ch.sbb.tms.pas.model.input.Fahrwegabschnitt;
import ch.sbb.tms.pas.model.input.FunktionaleAngebotsbeschreibung;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Parkhaus;
import ch.sbb.tms.pas.model.input.Ressource;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.Verknuepfung;
import ch.sbb.tms.pas.model.input.Zugfahrt;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ResourceOrParkhausWithOccupyingZabsBuilder {
    private Verkehrsplan verkehrsplan;
    private Loesung loesung;
    private Map<String, List<Tuple<Zugfahrt, Zugfahrtabschnitt>>> zugfahrtabschnitteByFahrwegabschnittId;
    private Map<String, Fahrwegabschnitt> fahrwegabschnitteByFahrwegabschnittId;
    private Map<String, Ressource> ressourcenById;
    private Map<String, Parkhaus> parkhaeuserById;
    private List<Zab> zabs;
    private Map<String, List<Zab>> zabsByFaIdAbschnittkennzeichen;
    private Map<String, List<Zab>> zabsByFahrwegabschnittId;
    private Map<Zab, Set<Zab>> verknuepfteZabsByZubringer;
    private Map<String, SimpleGraph<Zab, DefaultEdge>> graphenByRessource;
    private Map<String, ConnectivityInspector<Zab, DefaultEdge>> connectivityInspectorsByRessource;

    ResourceOrParkhausWithOccupyingZabsBuilder() {
    }

    /**
     * The order of these steps matters, because each map is read by the steps after it. The
     * Fahrwegabschnitt map is filtered by the Zugfahrtabschnitt map, Zabs need both of them, and
     * the Verknuepfung map needs the Zabs grouped by FaId. The graphs need both Zab maps, and the
     * inspectors need the finished graphs.
     */
    public List<ResourceOrParkhausWithOccupyingZabs> build() {
        zugfahrtabschnitteByFahrwegabschnittId = mapZugfahrtabschnitteByFahrwegabschnittId();
        fahrwegabschnitteByFahrwegabschnittId = mapFahrwegabschnitteByFahrwegabschnittId();
        ressourcenById = mapRessourcenById();
        parkhaeuserById = mapParkhaeuserById();
        zabs = createZabs();
        zabsByFaIdAbschnittkennzeichen = mapZabsByFaIdAbschnittskennzeichen();
        zabsByFahrwegabschnittId = mapZabsByFahrwegabschnittId();
        verknuepfteZabsByZubringer = mapVerknuepfteZabsByZubringer();
        graphenByRessource = createGraphs();
        connectivityInspectorsByRessource = createConnectivityInspectors();
        return createBegegnungen();
    }

    /**
     * verkehrsplan and loesung must both be set before build(), which reads them without checking
     * for null.
     */
    public ResourceOrParkhausWithOccupyingZabsBuilder verkehrsplan(Verkehrsplan verkehrsplan) {
        this.verkehrsplan = verkehrsplan;
        return this;
    }

    public ResourceOrParkhausWithOccupyingZabsBuilder loesung(Loesung loesung) {
        this.loesung = loesung;
        return this;
    }

    /**
     * A missing list gives an empty map. A duplicate Ressource id makes Collectors.toMap throw
     * IllegalStateException.
     */
    private Map<String, Ressource> mapRessourcenById() {
        if (Objects.isNull(verkehrsplan.getRessourcen())) {
            return new HashMap<>();
        }
        return verkehrsplan.getRessourcen()
                .stream().collect(Collectors.toMap(Ressource::getId, Function.identity()));
    }

    /**
     * A missing list gives an empty map. A duplicate Parkhaus id makes Collectors.toMap throw
     * IllegalStateException.
     */
    private Map<String, Parkhaus> mapParkhaeuserById() {
        if (Objects.isNull(verkehrsplan.getParkhaeuser())) {
            return new HashMap<>();
        }
        return verkehrsplan.getParkhaeuser()
                .stream().collect(Collectors.toMap(Parkhaus::getId, Function.identity()));
    }

    /**
     * Maps all train runs segments or journeys (Zugfahrtabschnitte / ZFA) of a capacity allocation (Loesung) with a FaId
     * and Abschnittsreihenfolge combination, which is the unique identifier for a track section (Fahrwegabschnitt, FWA)
     * in the schedule (Verkehrsplan).
     *
     * @return A map that maps a FaId/Abschnittsreihenfolge tuple with a list of occurrences in the Zugfahrtabschnitte
     */
    private Map<String, List<Tuple<Zugfahrt, Zugfahrtabschnitt>>> mapZugfahrtabschnitteByFahrwegabschnittId() {
        // The key is the Zugfahrtabschnitt's own Fahrwegabschnitt id. It must have the same form
        // as encode(Fahrweg, Fahrwegabschnitt), for example "F1#3", or the lookup in
        // mapFahrwegabschnitteByFahrwegabschnittId finds nothing.
        return loesung.getZugfahrten().stream()
                .flatMap(zugfahrt -> zugfahrt.getZugfahrtabschnitte()
                        .stream()
                        .map(abschnitt -> Tuple.of(zugfahrt, abschnitt)))
                .collect(Collectors.groupingBy(t -> t.getRight().getFahrwegabschnittId()));
    }

    /**
     * Maps all track sections (Fahrwegabschnitt, FWA) of the schedule (Verkehrsplan) to the FaId/Abschnittsreihenfolge
     * combination that is their unique identifier.
     *
     * @return A map that contains all track sections mapped by their respective FaId/Abschnittsreihenfolge tuple
     */
    private Map<String, Fahrwegabschnitt> mapFahrwegabschnitteByFahrwegabschnittId() {
        // Only sections of referenced Fahrwege that at least one Zugfahrtabschnitt uses are kept.
        // Because of this, the lookups in createZabs never return null.
        Map<String, Fahrwegabschnitt> result = new HashMap<>();

        for (Fahrweg fahrweg : verkehrsplan.getFahrwege()) {
            if (isFahrwegReferenced(fahrweg, verkehrsplan)) {
                for (Fahrwegabschnitt abschnitt : collectFahrwegabschnitte(fahrweg)) {
                    String id = encode(fahrweg, abschnitt);
                    if (zugfahrtabschnitteByFahrwegabschnittId.containsKey(id)) {
                        result.put(id, abschnitt);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Simple utility method to get a list of all Fahrwegabschnitte for a specific Fahrweg
     * @param fahrweg The Fahrweg object for which you want the list of Fahrwegabschnitte
     * @return The list of contained Fahrwegabschnitte
     */
    private List<Fahrwegabschnitt> collectFahrwegabschnitte(Fahrweg fahrweg) {
        return fahrweg.getAbschnittsfolgen().stream()
                .map(Abschnittsfolge::getFahrwegabschnitte)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Simple utility method to encode the unique unique identifier for a Fahrwegabschnitt
     *
     * @param fahrweg    The Fahrweg object that contains the FaId
     * @param abschnitt  The Fahrwegabschnitt object that contains the Abschnittsreihenfolge
     * @return The unique identifier string that contains the FaId and the Abschnittsreihenfolge
     */
    private String encode(Fahrweg fahrweg, Fahrwegabschnitt abschnitt) {
        // For example, Fahrweg "F1" with Reihenfolge 3 gives "F1#3".
        return fahrweg.getId() + "#" + abschnitt.getReihenfolge();
    }

    /**
     * Checks whether a specific Fahrweg is referenced by any FunktionaleAngebotsbeschreibung in the schedule
     * @param fahrweg       A Fahrweg object
     * @param vp            The schedule that the Fahrweg belongs to
     * @return  true iff the Fahrweg is referenced anywhere
     */
    private boolean isFahrwegReferenced(Fahrweg fahrweg, Verkehrsplan vp) {
        // This scans every FunktionaleAngebotsbeschreibung once per Fahrweg.
        return vp.getFunktionaleAngebotsbeschreibungen().stream().anyMatch(f -> f.getFahrweg().equals(fahrweg.getId()));
    }

    /**
     * Creates a Zab object for each occupied and Parkhaus booked track section (Fahrwegabschnitt, FWA) for each
     * train run segment or journey (Zugfahrtabschnitt) in the Loesung.
     *
     * @return A list with all Zabs (usually: platform occupations for each track section, for all train runs)
     */
    private List<Zab> createZabs() {
        // One Zab is created per Belegung and per Zugfahrtabschnitt on that section. For example,
        // 2 Ressourcenbelegungen and 3 Zugfahrtabschnitte give 6 Zabs. Each Zab carries exactly
        // one Belegung, and the other field is null.
        List<Zab> zabs = new ArrayList<>();

        // add train passage for occupied platforms
        fahrwegabschnitteByFahrwegabschnittId.entrySet()
                .stream()
                .filter(entry -> !CollectionUtils.isEmpty(entry.getValue().getRessourcenbelegungen()))
                .forEach(entry ->
                        entry.getValue()
                                .getRessourcenbelegungen()
                                .forEach(ressourcenbelegung -> {
                                    // Never null here, because of the containsKey filter in mapFahrwegabschnitteByFahrwegabschnittId.
                                    List<Tuple<Zugfahrt, Zugfahrtabschnitt>> abschnitte =
                                            zugfahrtabschnitteByFahrwegabschnittId.get(entry.getKey());
                                    abschnitte.forEach(abschnitt -> {
                                        Zab zab = new Zab(abschnitt.getLeft(), abschnitt.getRight(), ressourcenbelegung, null);
                                        zabs.add(zab);
                                    });
                                }
                                )
                );
        // add train passage for booked parkhäuser
        fahrwegabschnitteByFahrwegabschnittId.entrySet()
                .stream()
                .filter(entry -> !CollectionUtils.isEmpty(entry.getValue().getParkhausbelegungen()))
                .forEach(entry ->
                        entry.getValue()
                                .getParkhausbelegungen()
                                .forEach(parkhausbelegung -> {
                                    List<Tuple<Zugfahrt, Zugfahrtabschnitt>> abschnitte =
                                            zugfahrtabschnitteByFahrwegabschnittId.get(entry.getKey());
                                    abschnitte.forEach(abschnitt -> {
                                        Zab zab = new Zab(abschnitt.getLeft(), abschnitt.getRight(), null, parkhausbelegung);
                                        zabs.add(zab);
                                    });
                                }
                                )
                );
        return zabs;
    }

    /**
     * Maps all train passages (Zabs) to their originating functional service description (FaId) combined with a specific
     * section mark (Abschnittskennzeichen). This allows us to find order links on a mark- or point-basis later, where
     * necessary.
     *
     * @return A map that contains all Zabs as values for a accoordingly LGV/Abschnittskennzeichen combination string as
     *     key.
     */
    private Map<String, List<Zab>> mapZabsByFaIdAbschnittskennzeichen() {
        // Zabs without an Abschnittsvorgabe are left out, so no Verknuepfung can reach them. The
        // Zab's Abschnittsvorgabe must equal the Abschnittskennzeichen used on the Verknuepfung
        // side for the keys to match.
        return zabs.stream().filter(zab -> !StringUtils.isEmpty(zab.getZugfahrtabschnitt().getAbschnittsvorgabe()))
                .collect(Collectors.groupingBy(this::encode));
    }

    /**
     * Maps all train passages (Zabs) to their originating Fahrwegabschnitt.
     *
     * @return A map that contains all Zabs as values for the accoordingly Fahrwegabschnitt string as key.
     */
    private Map<String, List<Zab>> mapZabsByFahrwegabschnittId() {
        return zabs.stream()
                .collect(Collectors.groupingBy(Zab::getFahrwegabschnittId));
    }

    /**
     * Maps all train passages (Zabs) that are connected via occupying Verknuepfungen to the Zabs they are connected
     * to, provided both use the same resource or Parkhaus.
     *
     * @return A map that contains the connected Zabs as values for the originating Zab as key.
     */
    private Map<Zab, Set<Zab>> mapVerknuepfteZabsByZubringer() {
        // Only the three types accepted by isZeitgleich are linked. The Set merges repeated links
        // between the same two Zabs.
        Map<Zab, Set<Zab>> result = new HashMap<>();

        verkehrsplan.getFunktionaleAngebotsbeschreibungen().forEach(fa ->
                fa.getAbschnittsvorgaben().stream()
                        .filter(av -> !CollectionUtils.isEmpty(av.getVerknuepfungen()))
                        .forEach(av ->
                                av.getVerknuepfungen().stream()
                                        .filter(this::isZeitgleich)
                                        .forEach(ver -> {
                                            // The "von" key comes from the
                                            // FunktionaleAngebotsbeschreibung that owns the
                                            // Abschnittsvorgabe. The "auf" key comes from the
                                            // target named in the Verknuepfung.
                                            String vonId = encode(fa, av);
                                            String aufId = encode(ver);
                                            findAllValidVonAufCombinations(vonId, aufId)
                                                    .forEach(pair -> result.computeIfAbsent(pair.getLeft(), k -> new HashSet<>()).add(pair.getRight()));
                                        })));
        return result;
    }

    /**
     * Checks for occupying (zeitgleich) connection types :
     *
     * <li><b>umlauf_gleisbelegend</b> : Beide Abschnitte belegen <b>zeitgleich</b> dasselbe Gleis</li>
     * <li><b>besetzte_einfahrt</b> : Das Gleis muss verfügbar sein, bevor der nachfolgende Zug eingefahren ist</li>
     * <li><b>umlauf</b> : Ab Fahrwegabschnitt <b>zeitlich versetzte</b> Gleisbelegung</li>
     *
     * @param verknuepfung A verknuepfung object
     * @return true if the {@link Verknuepfung} handles an occupying connection type.
     */
    private boolean isZeitgleich(Verknuepfung verknuepfung) {
        // Calling equals on the literal makes a null type simply return false.
        return "umlauf_gleisbelegend".equals(verknuepfung.getTyp())
                || "umlauf".equals(verknuepfung.getTyp())
                || "besetzte_einfahrt".equals(verknuepfung.getTyp());
    }

    /**
     * Searches all pairs of Abschnitte that are connected via a specific Verknuepfung.
     *
     * @param vonId The FaId/Abschnittskennzeichen combination for the Abschnitt that must be left to switch to the other
     *     Abschnitt
     * @param aufId The FaId/Abschnittskennzeichen combination for the Abschnitt that can be used once the connection is
     *     passed
     * @return A list with pairs of Abschnitte that are (at least unidirectionally) connected
     */
    private List<Pair<Zab>> findAllValidVonAufCombinations(String vonId, String aufId) {
        // If either key has no Zabs, the result is empty and the link is dropped. Otherwise the
        // cross product is filtered to pairs sharing a Parkhaus or Ressource. For example, 2 von
        // and 3 auf Zabs on the same Parkhaus give 6 pairs.
        List<Pair<Zab>> result = new ArrayList<>();
        List<Zab> von = zabsByFaIdAbschnittkennzeichen.get(vonId);
        List<Zab> auf = zabsByFaIdAbschnittkennzeichen.get(aufId);
        if (von == null || auf == null) {
            return result;
        }
        for (Zab v : von) {
            for (Zab a : auf) {
                if (Objects.equals(getParkhausOrRessource(v), getParkhausOrRessource(a))) {
                    result.add(Pair.of(v, a));
                }
            }
        }
        return result;
    }

    /**
     * Simple utility method to encode the combination identifier for a
     * funktionaleAngebotsbeschreibungId/abschnittsvorgabe combination
     *
     * @param zab A Zab object
     * @return The identifier string
     */
    private String encode(Zab zab) {
        return encode(zab.getZugfahrt().getFunktionaleAngebotsbeschreibungId(),
                zab.getZugfahrtabschnitt().getAbschnittsvorgabe());
    }

    /**
     * Simple utility method to encode the combination identifier for a
     * funktionaleAngebotsbeschreibungId/abschnittsvorgabe combination
     *
     * @param fa A functional service description (Fahrplanangebot)
     * @param av A Abschnittsvorgabe object that contains reference to Funktionale Angebotsbeschreibung (fa)
     * @return The identifier string
     */
    private String encode(FunktionaleAngebotsbeschreibung fa, Abschnittsvorgabe av) {
        return encode(fa.getId(), av.getAbschnittskennzeichen());
    }

    /**
     * Simple utility method to encode the combination identifier for a
     * aufId/aufAbschnittskennzeichen combination
     *
     * @param v A Verknuepfung object
     * @return The identifier string
     */
    private String encode(Verknuepfung v) {
        return encode(v.getAufFaId(), v.getAufAbschnittskennzeichen());
    }

    /**
     * Simple utility method to encode the combination identifier for a
     * funktionaleAngebotsbeschreibungId/abschnittsvorgabe combination
     *
     * @param funktionaleAngebotsbeschreibungId A FunktionaleAngebotsbeschreibung ID
     * @param abschnittsvorgabe                 A Abschnittsvorgabe that contains reference to
     *                                          funktionaleAngebotsbeschreibungId
     * @return The identifier string
     */
    private String encode(String funktionaleAngebotsbeschreibungId, String abschnittsvorgabe) {
        // For example, id "FA1" with "K2" gives "FA1§§K2".
        return funktionaleAngebotsbeschreibungId + "§§" + abschnittsvorgabe;
    }


    /**
     * Vertices are added before edges because SimpleGraph.addEdge throws if either vertex is
     * missing. SimpleGraph is undirected and keeps at most one edge per pair, so a predecessor
     * edge and a Verknuepfung edge between the same Zabs collapse into one.
     */
    private Map<String, SimpleGraph<Zab, DefaultEdge>> createGraphs() {
        Map<String, SimpleGraph<Zab, DefaultEdge>> graphs = new HashMap<>();

        // Create nodes :
        addZabsToGraph(graphs);

        // Create edges
        addVerknuepfungenToGraph(graphs);

        return graphs;
    }

    /**
     * There is one graph per Parkhaus or Ressource id. Each Zab lands only in the graph of its own
     * Belegung.
     */
    private void addZabsToGraph(Map<String, SimpleGraph<Zab, DefaultEdge>> graphs) {
        zabs.forEach(zab -> {
            String ressourceOrParkhaus = getParkhausOrRessource(zab);

            // Ensure graph :
            SimpleGraph<Zab, DefaultEdge> graph = graphs.computeIfAbsent(ressourceOrParkhaus, k -> new SimpleGraph<>(DefaultEdge.class));

            // Add Zab nodes :
            addToGraph(ressourceOrParkhaus, zab, graph);
        });
    }

    /**
     * The predecessor must belong to the same Zugfahrt, sit on the previous section and use the
     * same id. This way, consecutive sections of one train run on the same Parkhaus or Ressource
     * form a connected chain. If several Zabs qualify, findAny picks one of them.
     */
    private void addToGraph(String ressourceId, Zab zab, SimpleGraph<Zab, DefaultEdge> graph) {
        graph.addVertex(zab);

        // Add predecessor Zab :
        getPreviousFahrwegabschnittId(zab).ifPresent(prev -> {
            // Retrieve the list of zabs for the given Fahrwegabschnitt :
            zabsByFahrwegabschnittId
                    .getOrDefault(prev, Collections.emptyList())
                    .stream()
                    // Careful, we must share the same Zugfahrt :
                    .filter(z -> z.getZugfahrt().equals(zab.getZugfahrt()))
                    // Same parkhaus or same ressourceOrParkhaus :
                    .filter(z -> Objects.equals(getParkhausOrRessource(z), ressourceId))
                    .findAny()
                    .ifPresent(previousZab -> {
                        // Eligible preceding Zab found, add the edge :
                        graph.addVertex(previousZab);
                        // The predecessor may not have been visited yet. addVertex does nothing if
                        // the vertex is already present, so adding it here is harmless.
                        graph.addEdge(previousZab, zab);
                    });
        });
    }

    /**
     * Pairs were created only for Zabs with equal ids (see findAllValidVonAufCombinations). So the
     * source's graph exists and already holds the target.
     */
    private void addVerknuepfungenToGraph(Map<String, SimpleGraph<Zab, DefaultEdge>> graphs) {
        verknuepfteZabsByZubringer.forEach((quelle, ziele) -> ziele
                .stream()
                .forEach(ziel -> graphs.get(getParkhausOrRessource(quelle)).addEdge(quelle, ziel)));
    }

    /**
     * Returns empty when the section is first in its run (index 0) or not found (index -1). For
     * example, index 2 gives the section at index 1.
     */
    private Optional<String> getPreviousFahrwegabschnittId(Zab zab) {
        List<Zugfahrtabschnitt> zugfahrtabschnitte = zab.getZugfahrt().getZugfahrtabschnitteSorted();
        int index = zugfahrtabschnitte.indexOf(zab.getZugfahrtabschnitt());
        return index <= 0 ? Optional.empty() : Optional.of(zugfahrtabschnitte.get(index - 1).getFahrwegabschnittId());
    }

    /**
     * The inspectors are created only after all vertices and edges are added; the graphs are not
     * changed afterwards.
     */
    private Map<String, ConnectivityInspector<Zab, DefaultEdge>> createConnectivityInspectors() {
        return graphenByRessource.entrySet().stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), new ConnectivityInspector<>(e.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    /**
     * Creates a list with {@link ResourceOrParkhausWithOccupyingZabs} objects, one for each resource that is occupied (at least
     * once) and for each parking lot that is reserved (at least once). For each of these track equipment
     * resources/parking lots, the set of departures/arrivals is collected in a Zab list (sources: Platform occupations
     * or parking lot reservations).
     *
     * @return  A list of mapped resources/parkhäuser and departures/arrivals that use them as a
     *          {@link ResourceOrParkhausWithOccupyingZabs} object for each track equipment resource or parking lot, that
     *          is occupied (at least once)/reserved (at least once)
     */
    private List<ResourceOrParkhausWithOccupyingZabs> createBegegnungen() {
        // Process resources :
        Map<String, List<Zab>> zabsByRessource = zabs.stream()
                .filter(zab -> Objects.nonNull(zab.getRessourcenbelegung()))
                .collect(Collectors.groupingBy(z -> z.getRessourcenbelegung().getRessource()));

        // These are resource entries with a null Parkhaus, so the critical path search skips them.
        // Their inspector is looked up by the same id the graphs were keyed by.
        List<ResourceOrParkhausWithOccupyingZabs> zabBegegnungenListRessourcen = zabsByRessource
                .keySet()
                .stream()
                .map(ressource -> new ResourceOrParkhausWithOccupyingZabs(
                        ressourcenById.get(ressource), null, zabsByRessource.get(ressource), connectivityInspectorsByRessource.get(ressource)))
                .collect(Collectors.toList());

        // Process parkhäuser :
        Map<String, List<Zab>> zabsByParkhaus = zabs.stream()
                .filter(zab -> Objects.nonNull(zab.getParkhausbelegung()))
                .collect(Collectors.groupingBy(z -> z.getParkhausbelegung().getParkhaus()));

        // If a Parkhaus id is missing from parkhaeuserById, the entry gets a null Parkhaus and is
        // skipped by the critical path search.
        List<ResourceOrParkhausWithOccupyingZabs> zabBegegnungenListParkhaeuser = zabsByParkhaus
                .keySet()
                .stream()
                .map(parkhaus -> new ResourceOrParkhausWithOccupyingZabs(
                        null, parkhaeuserById.get(parkhaus), zabsByParkhaus.get(parkhaus), connectivityInspectorsByRessource.get(parkhaus)))
                .collect(Collectors.toList());

        // Resource entries come first, then Parkhaus entries. Within each group the order follows
        // HashMap iteration.
        zabBegegnungenListRessourcen.addAll(zabBegegnungenListParkhaeuser);
        return zabBegegnungenListRessourcen;
    }

    /**
     * The Parkhausbelegung is checked first. Since createZabs sets only one Belegung, every Zab it
     * creates resolves to exactly one id.
     */
    private String getParkhausOrRessource(Zab zab) {
        if (Objects.nonNull(zab.getParkhausbelegung())) {
            return zab.getParkhausbelegung().getParkhaus();
        } else if (Objects.nonNull(zab.getRessourcenbelegung())) {
            return zab.getRessourcenbelegung().getRessource();
        }
        return null;
    }

}
