/*
 * Collects ZugfahrtabschnittEvent vertices in a JGraphT simple directed graph, where each edge
 * object is a String label, a Zugfahrtabschnitt or a Verknuepfung. Callers set requestUuid and add
 * edges in any order, then call build(). build() copies every edge into a CriticalPathGraph,
 * sorting it into transition, verknuepfung or zugfahrtabschnitt edges by its type. It also adds
 * both endpoint events together with their incoming and outgoing sections.
 */
package ch.sbb.tms.pas.model.output;

import ch.sbb.tms.pas.model.input.Verknuepfung;
import ch.sbb.tms.pas.model.input.Zugfahrt;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;
import ch.sbb.tms.pas.service.CriticalPathUtil;
import ch.sbb.tms.pas.service.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jgrapht.graph.SimpleDirectedGraph;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class CriticalPathGraphBuilder {

    /**
     * The only final field, so the Lombok constructor takes just this value.
     */
    @Getter(AccessLevel.PACKAGE)
    private final Integer loesungHash;
    @Getter(AccessLevel.PACKAGE)
    private UUID requestUuid;
    /**
     * A simple directed graph allows no self-loops and at most one edge per ordered vertex pair.
     * It also holds each edge object only once, and addEdge returns false instead of adding a
     * duplicate.
     */
    @Getter(AccessLevel.PACKAGE)
    private SimpleDirectedGraph<ZugfahrtabschnittEvent, Object> graph = new SimpleDirectedGraph<>(Object.class);

    /*
     * Creates a builder whose graph already contains the given edges.
     */
    CriticalPathGraphBuilder(Integer loesungHash, Set<CriticalPathGraph.Edge> edges) {
        this(loesungHash);

        // Each edge's event must be a String, Verknuepfung or Zugfahrtabschnitt, or build() later
        // throws IllegalArgumentException.
        for (CriticalPathGraph.Edge edge : edges) {
            // Vertices are added first because addEdge throws for endpoints missing from the
            // graph. addVertex ignores vertices already present.
            graph.addVertex(edge.getSource());
            graph.addVertex(edge.getTarget());
            graph.addEdge(edge.getSource(), edge.getTarget(), edge.getEvent());
        }
    }

    /**
     * Fluent setter; if it is never called, build() passes a null requestUuid.
     */
    public CriticalPathGraphBuilder requestUuid(UUID requestUuid) {
        this.requestUuid = requestUuid;
        return this;
    }

    public void addEdge(ZugfahrtabschnittEvent from, ZugfahrtabschnittEvent to, String message) {
        graph.addVertex(from);
        graph.addVertex(to);
        // The label makes the String edge readable and distinct per endpoint pair. For example,
        // message "wait" from event A sequence 3 to event B sequence 1 gives "wait,A-3,B-1".
        graph.addEdge(from, to, String.format("%s,%s-%s,%s-%s",
            message,
            from.getFunktionaleAngebotsbeschreibungId(),
            from.getSequenceNumber(),
            to.getFunktionaleAngebotsbeschreibungId(),
            to.getSequenceNumber()
        ));
    }

    public void addEdge(Zugfahrtabschnitt zab, Zugfahrt zf) {
        Pair<ZugfahrtabschnittEvent> nodePair = CriticalPathUtil.getZabEventPairForZugfahrtabschnitt(zab, zf);
        graph.addVertex(nodePair.getLeft());
        graph.addVertex(nodePair.getRight());

        // The section itself is the edge object, so a section equal to one already in the graph is
        // not added again.
        graph.addEdge(nodePair.getLeft(), nodePair.getRight(), zab);
    }

    /*
     * Creates an edge from the left to the right event of the verknuepfung's event pair.
     */
    public void addEdge(
        Verknuepfung verknuepfung,
        Zugfahrtabschnitt zabZubringer,
        Zugfahrtabschnitt zabAbbringer,
        Zugfahrt zugfahrtZubringer,
        Zugfahrt zugfahrtAbbringer
    ) {
        Pair<ZugfahrtabschnittEvent> nodePair = CriticalPathUtil.getZabEventPairForVerknuepfung(verknuepfung, zabZubringer, zabAbbringer, zugfahrtZubringer,
            zugfahrtAbbringer);
        graph.addVertex(nodePair.getLeft());
        graph.addVertex(nodePair.getRight());

        graph.addEdge(nodePair.getLeft(), nodePair.getRight(), verknuepfung);
    }

    /**
     * Creates an edge from the right to the left event of the verknuepfung's event pair.
     */
    public void addReverseEdge(
        Verknuepfung verknuepfung,
        Zugfahrtabschnitt zabZubringer,
        Zugfahrtabschnitt zabAbbringer,
        Zugfahrt zugfahrtZubringer,
        Zugfahrt zugfahrtAbbringer
    ) {
        Pair<ZugfahrtabschnittEvent> nodePair = CriticalPathUtil.getZabEventPairForVerknuepfung(verknuepfung, zabZubringer, zabAbbringer, zugfahrtZubringer,
            zugfahrtAbbringer);
        graph.addVertex(nodePair.getLeft());
        graph.addVertex(nodePair.getRight());

        // Same event pair as addEdge, but pointing from right to left. Because the verknuepfung is
        // the edge object, it cannot be added again in the other direction.
        graph.addEdge(nodePair.getRight(), nodePair.getLeft(), verknuepfung);
    }

    public CriticalPathGraph build() {
        CriticalPathGraph container = new CriticalPathGraph(loesungHash, requestUuid);
        Map<ZugfahrtabschnittEvent, ZugfahrtabschnittEvent> events = new HashMap<>();

        for (Object e : graph.edgeSet()) {
            // Maps each event to the first equal instance seen, so all container edges touching an
            // event share one object.
            ZugfahrtabschnittEvent source = events.computeIfAbsent(graph.getEdgeSource(e), Function.identity());
            ZugfahrtabschnittEvent target = events.computeIfAbsent(graph.getEdgeTarget(e), Function.identity());

            add(container, source, e, target);
        }
        return container;
    }

    /*
     * Adds the given source and target nodes to the container and binds the edge between them.
     */
    private void add(CriticalPathGraph container, ZugfahrtabschnittEvent source, Object edge, ZugfahrtabschnittEvent target) {
        add(container, source);
        add(container, target);

        // Only these three edge types are expected; anything else stops build() with an exception.
        if (edge instanceof String) {
            container.getTransitionEdges().add(new CriticalPathGraph.TransitionEdge(source, (String) edge, target));

        } else if (edge instanceof Verknuepfung) {
            container.getVerknuepfungen().add((Verknuepfung) edge);
            container.getVerknuepfungEdges().add(new CriticalPathGraph.VerknuepfungEdge(source, (Verknuepfung) edge, target));

        } else if (edge instanceof Zugfahrtabschnitt) {
            container.getZugfahrtabschnitte().add((Zugfahrtabschnitt) edge);
            container.getZugfahrtabschnittEdges().add(new CriticalPathGraph.ZugfahrtabschnittEdge(source, (Zugfahrtabschnitt) edge, target));

        } else {
            throw new IllegalArgumentException("unsupported type: " + edge);
        }
    }

    /*
     * Adds a single ZugfahrtabschnittEvent and its incoming and outgoing zugfahrtabschnitte to the container;
     * related verknuepfungen are not included.
     */
    private void add(CriticalPathGraph container, ZugfahrtabschnittEvent event) {
        container.getZugfahrtabschnittEvents().add(event);
        // Incoming or outgoing sections may be null; the overload below skips them.
        add(container, event.getIncomingZab());
        add(container, event.getOutgoingZab());

    }

    /*
     * Adds a single Zugfahrtabschnitt to the container, ignoring null.
     */
    private void add(CriticalPathGraph container, Zugfahrtabschnitt zugfahrtabschnitt) {
        if (zugfahrtabschnitt != null) {
            container.getZugfahrtabschnitte().add(zugfahrtabschnitt);
        }
    }
}
