/*
 * Receives a traffic plan from the SinkVerkehrsplan binding. Inside client.runLocked keyed by the
 * request UUID, it stores the plan and takes out the solution containers parked for that plan's
 * hash, clearing them from the store. The taken containers are then validated against the plan
 * through LoesungValidatorProcessor outside the locked section. Together with LoesungSink, this
 * makes a solution validated whether it arrives before or after its plan. Trace entries are
 * mirrored into the MDC for the call.
 */
package ch.sbb.tms.pas.stream;

import ch.sbb.tms.mico.config.FluxHazelcastInstance;
import ch.sbb.tms.pas.messaging.SinkVerkehrsplan;
import ch.sbb.tms.pas.model.input.LoesungContainer;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.VerkehrsplanContainer;
import ch.sbb.tms.pas.store.HazelcastStore;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.util.CollectionUtils;

@EnableBinding(SinkVerkehrsplan.class)
public class VerkehrsplanSink {
    private static final Logger log = LoggerFactory.getLogger(VerkehrsplanSink.class);

    @Autowired
    private HazelcastStore store;

    @Autowired
    private LoesungValidatorProcessor processor;

    @Autowired
    private FluxHazelcastInstance client;

    /**
     * receives a verkehrsplan, stores and processes all stored loesungen
     *
     * @param verkehrsplanContainer - {@link Verkehrsplan} to store
     */
    @StreamListener(SinkVerkehrsplan.VERKEHRSPLAN)
    public void store(VerkehrsplanContainer verkehrsplanContainer) {
        // The plan is read before the try block so the error log in the catch can use its label.
        Verkehrsplan verkehrsplan = verkehrsplanContainer.getVerkehrsplan();

        try {
            // A null or empty trace map is skipped.
            if(!CollectionUtils.isEmpty(verkehrsplanContainer.getTraces())) {
                verkehrsplanContainer.getTraces().forEach((k, v) -> MDC.put(k, v));
            }

            // save given verkehrsplan and get all stored LoesungContainer
            log.info("Storing Verkehrsplan mit Hash: " + verkehrsplan.getHash());
            // Storing the plan and draining the parked containers happen under the request UUID
            // lock that LoesungSink also uses. A solution checked under that lock either finds the
            // plan or is parked before the drain.
            List<LoesungContainer> loesungen = client.runLocked(verkehrsplanContainer.getRequestUuid().toString(), () -> {
                store.putVerkehrsplan(verkehrsplan);

                // Lookup and clearing both use the plan hash, so containers parked for the same
                // plan by other requests are drained too.
                List<LoesungContainer> openLoesungsContainer = store.getLoesungContainersByVerkehsplanHash(verkehrsplan.getHash());

                // clear current list
                store.clearLoesungContainerByVerkehrsplanHash(verkehrsplan.getHash());
                return openLoesungsContainer;
            });
            // An empty list only produces the batch log line in validate; the plan is always
            // present here.
            processor.validate(Optional.of(verkehrsplan), loesungen);
        } catch (Exception e) {
            log.error("Fehler beim Speichern von Verkehrsplan: " + verkehrsplan.getLabel(), e);
            // Logged and rethrown so the listener sees the failure.
            throw e;
        } finally {
            if(!CollectionUtils.isEmpty(verkehrsplanContainer.getTraces())) {
                // Removes only the trace keys, including any earlier MDC value under the same key.
                verkehrsplanContainer.getTraces().keySet().forEach(k -> MDC.remove(k));
            }
        }
    }
}
