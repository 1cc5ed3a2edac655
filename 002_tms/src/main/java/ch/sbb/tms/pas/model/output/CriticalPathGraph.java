package ch.sbb.tms.pas.model.output;

import ch.sbb.tms.pas.model.input.Verknuepfung;
import ch.sbb.tms.pas.model.input.Zugfahrtabschnitt;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The critical path graph of one Loesung: its events and the edges between them, each edge a
 * Zugfahrtabschnitt, a Verknuepfung or a transition (Parkhaus or Ressource) between two events.
 */
@Getter
public class CriticalPathGraph implements Serializable {

    private final Integer loesungHash;
    private final UUID requestUuid;
    private final Set<ZugfahrtabschnittEvent> zugfahrtabschnittEvents = new LinkedHashSet<>();
    private final Set<Zugfahrtabschnitt> zugfahrtabschnitte = new LinkedHashSet<>();
    private final Set<Verknuepfung> verknuepfungen = new LinkedHashSet<>();
    private final Set<TransitionEdge> transitionEdges = new LinkedHashSet<>();
    private final Set<VerknuepfungEdge> verknuepfungEdges = new LinkedHashSet<>();
    private final Set<ZugfahrtabschnittEdge> zugfahrtabschnittEdges = new LinkedHashSet<>();

    public CriticalPathGraph(Integer loesungHash, UUID requestUuid) {
        this.loesungHash = loesungHash;
        this.requestUuid = requestUuid;
    }

    public static CriticalPathGraphBuilder builder(Integer loesungHash, UUID requestUuid) {
        return new CriticalPathGraphBuilder(loesungHash).requestUuid(requestUuid);
    }

    /**
     * A builder holding all edges of this graph; its requestUuid is not taken over.
     */
    public CriticalPathGraphBuilder toBuilder() {
        Set<Edge> edges = new LinkedHashSet<>();
        edges.addAll(transitionEdges);
        edges.addAll(verknuepfungEdges);
        edges.addAll(zugfahrtabschnittEdges);
        return new CriticalPathGraphBuilder(loesungHash, edges);
    }

    /**
     * An edge between two events; its event is a String (transition), a Verknuepfung or a
     * Zugfahrtabschnitt.
     */
    @Getter
    @AllArgsConstructor
    public abstract static class Edge<E> implements Serializable {
        private final ZugfahrtabschnittEvent source;
        private final E event;
        private final ZugfahrtabschnittEvent target;
    }

    public static class TransitionEdge extends Edge<String> {
        public TransitionEdge(ZugfahrtabschnittEvent source, String event, ZugfahrtabschnittEvent target) {
            super(source, event, target);
        }
    }

    public static class VerknuepfungEdge extends Edge<Verknuepfung> {
        public VerknuepfungEdge(ZugfahrtabschnittEvent source, Verknuepfung event, ZugfahrtabschnittEvent target) {
            super(source, event, target);
        }
    }

    public static class ZugfahrtabschnittEdge extends Edge<Zugfahrtabschnitt> {
        public ZugfahrtabschnittEdge(ZugfahrtabschnittEvent source, Zugfahrtabschnitt event, ZugfahrtabschnittEvent target) {
            super(source, event, target);
        }
    }
}
