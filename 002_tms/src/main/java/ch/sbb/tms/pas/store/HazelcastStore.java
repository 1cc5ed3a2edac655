/*
 * Stores validation results, critical path graphs, Verkehrsplaene and lists of pending
 * LoesungContainers in four Hazelcast IMaps. Each map name is the configured solver group plus a
 * fixed suffix. Results and graphs are keyed by Loesung hash, while Verkehrsplaene and
 * LoesungContainer lists are keyed by Verkehrsplan hash. Most operations react to a
 * HazelcastSerializationException by clearing the whole map involved and treating the entry as
 * missing. Appending a LoesungContainer is a read-modify-write that runs under a lock named per
 * Verkehrsplan hash.
 */
package ch.sbb.tms.pas.store;

import ch.sbb.tms.mico.config.FluxHazelcastInstance;
import ch.sbb.tms.mico.config.HazelcastClientProperties;
import ch.sbb.tms.pas.model.input.LoesungContainer;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.CriticalPathGraph;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;

import com.hazelcast.core.IMap;
import com.hazelcast.nio.serialization.HazelcastSerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HazelcastStore {
    /**
     * The suffixes are appended to the solver group; for example, group "g1" gives the map
     * "g1-resultat".
     */
    private static final String RESULTAT = "-resultat";
    private static final String CRITICAL_PATH = "-criticalpath";
    private static final String VERKEHRSPLAN = "-verkehrsplan";
    private static final String LOESUNGEN = "-loesungen";
    @Autowired
    private FluxHazelcastInstance client;

    @Autowired
    private HazelcastClientProperties hazelcastClientProperties;

    public void putLoesungValidierungResultat(LoesungValidierungResultat resultat) {
        // Results without a Loesung hash are logged and dropped, since the hash is the map key.
        if (resultat.getLoesungHash() == null) {
            log.warn("No Loesung-Hash, validation not persisted.");
            return;
        }
        try {
            getResultatMap().put(resultat.getLoesungHash(), resultat);
        } catch (HazelcastSerializationException e) {
            // Clearing removes every stored result, not only this one, and the current result is
            // not stored either.
            log.error("Incompatible Classes in Hazelcast -> clearing Store for Validierungsresultate", e);
            getResultatMap().clear();
        }
    }

    public List<LoesungValidierungResultat> getAllLoesungValidierungResultate() {
        // This reads every entry and has no serialization catch, so an incompatible entry makes
        // the exception reach the caller.
        return getResultatMap().entrySet().stream().map(e -> (LoesungValidierungResultat) e.getValue()).collect(Collectors.toList());
    }

    public Optional<LoesungValidierungResultat> getLoesungValidierungResultatByHash(Integer hash) {
        try {
            // A null result means no entry exists for this hash; an unreadable entry clears the
            // map and also gives an empty Optional.
            return Optional.ofNullable((LoesungValidierungResultat) getResultatMap().get(hash));
        } catch (HazelcastSerializationException e) {
            log.error("Incompatible Classes in Hazelcast -> clearing Store for LoesungValidierungResultat", e);
            getResultatMap().clear();
            return Optional.empty();
        }
    }

    public void putCriticalPathGraph(Integer loesungHash, CriticalPathGraph resultat) {
        if (loesungHash == null) {
            log.warn("No Loesung-Hash, validation not persisted.");
            return;
        }
        try {
            getCriticalPathMap().put(loesungHash, resultat);
        } catch (HazelcastSerializationException e) {
            log.error("Incompatible Classes in Hazelcast -> clearing Store for Validierungsresultate", e);
            getCriticalPathMap().clear();
        }
    }

    public Optional<CriticalPathGraph> getCriticalPathGraphByLoesungHash(Integer hash) {
        // Unlike the other getters, this one does not catch serialization errors.
        return Optional.ofNullable((CriticalPathGraph) getCriticalPathMap().get(hash));
    }

    public void putVerkehrsplan(Verkehrsplan verkehrsplan) {
        try {
            // This has no null check on the hash and no lock, so a later put with the same hash
            // replaces the stored plan.
            getVerkehrsplanMap().put(verkehrsplan.getHash(), verkehrsplan);
        } catch (HazelcastSerializationException e) {
            log.error("Incompatible Classes in Hazelcast -> clearing Store for Verkehrsplan", e);
            getVerkehrsplanMap().clear();
        }
    }

    @SuppressWarnings("unchecked")
    public void putLoesungContainer(LoesungContainer loesungContainer) {
        // A Loesung without a Verkehrsplan hash is silently ignored, with no log entry.
        if (loesungContainer.getLoesung().getVerkehrsplanHash() == null) {
            return;
        }
        // The lock on this Verkehrsplan hash keeps a concurrent put from overwriting this one.
        client.runLocked(hazelcastClientProperties.getSolverGroup() + LOESUNGEN + "-" + loesungContainer.getLoesung().getVerkehrsplanHash(), () -> {
            try {
                // The stored list is read, extended and written back in full; without the lock,
                // two writers could each read the same list and one append would be lost.
                List<LoesungContainer> loesungen = (List<LoesungContainer>) getLoesungContainersMap().get(
                        loesungContainer.getLoesung().getVerkehrsplanHash());
                if (loesungen == null) {
                    //no pending loesungContainers
                    loesungen = new ArrayList<>();
                }
                loesungen.add(loesungContainer);
                // The list counts as stored only after this put writes it back to the map.
                getLoesungContainersMap().put(loesungContainer.getLoesung().getVerkehrsplanHash(), loesungen);
            } catch (HazelcastSerializationException e) {
                log.error("Incompatible Classes in Hazelcast -> clearing Store for Loesung", e);
                getLoesungContainersMap().clear();
            }
        });
    }

    public Optional<Verkehrsplan> getVerkehrsplanByHash(Integer hash) {
        if (hash == null) {
            return Optional.empty();
        }
        return Optional.ofNullable((Verkehrsplan) getVerkehrsplanMap().get(hash));
    }

    public void clearLoesungContainerByVerkehrsplanHash(Integer hash) {
        try {
            log.info("clearing pending loesungsContainers for verkehrsplanHash{}", hash);
            // This removes the whole pending list for the hash, together with every container in
            // it.
            getLoesungContainersMap().delete(hash);
        } catch (HazelcastSerializationException e) {
            log.error("Incompatible Classes in Hazelcast -> clearing Store for Loesung", e);
            getLoesungContainersMap().clear();
        }
    }

    @SuppressWarnings("unchecked")
    public List<LoesungContainer> getLoesungContainersByVerkehsplanHash(Integer hash) {
        try {
            if (hash == null) {
                return Collections.emptyList();
            }
            List<LoesungContainer> loesungen = (List<LoesungContainer>) getLoesungContainersMap().get(hash);
            if (loesungen != null) {
                return loesungen;
            }
            return Collections.emptyList();
        } catch (HazelcastSerializationException e) {
            log.error("Incompatible Classes in Hazelcast -> clearing Store for LoesungContainer", e);
            getLoesungContainersMap().clear();
            return Collections.emptyList();
        }
    }

    public List<LoesungValidierungResultat> getLoesungValidierungResultatByUUID(UUID uuid) {
        // This is a full scan over all results; Objects.equals makes a null uuid match results
        // whose request UUID is null.
        return getResultatMap().entrySet().stream()
                .map(e -> (LoesungValidierungResultat) e.getValue())
                .filter(r -> {
                    return Objects.equals(r.getRequestUuid(), uuid);
                })
                .collect(Collectors.toList());
    }

    private IMap<Object, Object> getResultatMap() {
        // The map is looked up through the client on every call instead of being cached in a
        // field.
        return client.getMap(hazelcastClientProperties.getSolverGroup() + RESULTAT);
    }

    private IMap<Object, Object> getVerkehrsplanMap() {
        return client.getMap(hazelcastClientProperties.getSolverGroup() + VERKEHRSPLAN);
    }

    private IMap<Object, Object> getLoesungContainersMap() {
        return client.getMap(hazelcastClientProperties.getSolverGroup() + LOESUNGEN);
    }

    private IMap<Object, Object> getCriticalPathMap() {
        return client.getMap(hazelcastClientProperties.getSolverGroup() + CRITICAL_PATH);
    }

}
