/*
 * Bundles one occupied resource or booked Parkhaus (the builder leaves the other null) with the
 * Zabs using it and a connectivity inspector over their undirected graph of predecessor and
 * Verknuepfung edges. Callers walk the Zabs pairwise through streamOccupyingZabPairs, and
 * pathExists tells whether two Zabs are already linked; ParkhausRulesCriticalPath then skips
 * adding a critical edge.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Parkhaus;
import ch.sbb.tms.pas.model.input.Ressource;

import java.util.List;
import java.util.stream.Stream;

import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;

public class ResourceOrParkhausWithOccupyingZabs {

    private final Ressource ressource;

    private final Parkhaus parkhaus;

    private final List<Zab> zabs;

    private final ConnectivityInspector<Zab, DefaultEdge> connectivityInspector;

    public static ResourceOrParkhausWithOccupyingZabsBuilder builder() {
        return new ResourceOrParkhausWithOccupyingZabsBuilder();
    }

    public Stream<Pair<Zab>> streamOccupyingZabPairs() {
        Stream.Builder<Pair<Zab>> builder = Stream.builder();
        // Yields each unordered pair once, with the earlier list element first: 3 Zabs give (0,1),
        // (0,2), (1,2); fewer than two give nothing.
        for (int i = 0; i < zabs.size() - 1; i++) {
            for (int j = i + 1; j < zabs.size(); j++) {
                Zab belegung1 = zabs.get(i);
                Zab belegung2 = zabs.get(j);
                builder.add(Pair.of(belegung1, belegung2));
            }
        }

        return builder.build();
    }

    /**
     * True when both Zabs lie in one connected component, even through several edges; the graph is
     * undirected, so argument order does not matter.
     */
    public boolean pathExists(Zab zab1, Zab zab2) {
        return connectivityInspector.pathExists(zab1, zab2);
    }

    public ResourceOrParkhausWithOccupyingZabs(
            Ressource ressource, Parkhaus parkhaus, List<Zab> zabs, ConnectivityInspector<Zab, DefaultEdge> connectivityInspector) {
        this.ressource = ressource;
        this.parkhaus = parkhaus;
        this.zabs = zabs;
        this.connectivityInspector = connectivityInspector;
    }

    public Ressource getRessource() {
        return ressource;
    }

    public Parkhaus getParkhaus() {
        return parkhaus;
    }

    public List<Zab> getZabs() {
        return zabs;
    }
}
