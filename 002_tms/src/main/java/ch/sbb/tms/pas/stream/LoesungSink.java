/*
 * Receives solution containers from the SinkLoesung binding and, inside client.runLocked keyed by
 * the request UUID, looks up the referenced Verkehrsplan in the Hazelcast store. If the plan is
 * missing, the container is parked in the store. Either way the container is then passed to
 * LoesungValidatorProcessor, which does nothing for an empty plan. A parked container is therefore
 * validated later, when VerkehrsplanSink stores the plan under the same UUID key and drains the
 * parked containers. Trace entries are put into the logging MDC for the duration of the call.
 */
package ch.sbb.tms.pas.stream;

import ch.sbb.tms.mico.config.FluxHazelcastInstance;
import ch.sbb.tms.pas.messaging.SinkLoesung;
import ch.sbb.tms.pas.model.input.LoesungContainer;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.store.HazelcastStore;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.util.CollectionUtils;

@EnableBinding(SinkLoesung.class)
public class LoesungSink {
    private static final Logger log = LoggerFactory.getLogger(LoesungSink.class);

    @Autowired
    private HazelcastStore store;

    @Autowired
    private LoesungValidatorProcessor processor;

    @Autowired
    private FluxHazelcastInstance client;

    /**
     * receive Loesung, store it in hazelcast if its Verkehrsplan is not yet known, otherwise process it immediately
     *
     * @param loesungContainer - received {@link LoesungContainer}
     */
    @StreamListener(SinkLoesung.LOESUNG)
    public void store(LoesungContainer loesungContainer) {
        try {
            // A null or empty trace map is skipped, so no MDC entries are added.
            if(!CollectionUtils.isEmpty(loesungContainer.getTraces())) {
                loesungContainer.getTraces().forEach((k, v) -> MDC.put(k, v));
            }
            log.info("Storing LoesungContainer {} mit LoesungHash:{} ", loesungContainer.getContainerHash(), loesungContainer.getLoesung().getHash());

            // Lookup and parking run inside one runLocked call on the request UUID, the same key
            // VerkehrsplanSink uses for its store-and-drain step, so the two steps are locked on
            // one key per request.
            Optional<Verkehrsplan> verkehrsplan = client.runLocked(loesungContainer.getRequestUuid().toString(), () -> {
                Optional<Verkehrsplan> verkehrsplanOptional = store.getVerkehrsplanByHash(loesungContainer.getLoesung().getVerkehrsplanHash());
                if (verkehrsplanOptional.isEmpty()) {
                    // store loesungContainer for later processing
                    store.putLoesungContainer(loesungContainer);
                }
                // Returning the lookup result lets the validation below run outside the locked
                // section.
                return verkehrsplanOptional;
            });

            // try to process the received Loesung immediately
            processor.validate(verkehrsplan, Collections.singletonList(loesungContainer));
        } catch (Exception e) {
            log.error("Fehler beim Speichern der Loesung von: " + loesungContainer.getSource(), e);
            // The exception is logged and rethrown, so the stream listener still sees the failure.
            throw e;
        } finally {
            // Only the trace keys are removed; an MDC entry that had the same key before this call
            // is removed as well.
            if(!CollectionUtils.isEmpty(loesungContainer.getTraces())) {
                loesungContainer.getTraces().keySet().forEach(k -> MDC.remove(k));
            }
        }
    }
}
