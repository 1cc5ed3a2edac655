/*
 * Validates a list of solution containers against one traffic plan and publishes the outcome. Both
 * sinks call validate. For each container it builds a LoesungValidierungInput and takes a
 * validation result and critical path graph. These are reused from the Hazelcast store when both
 * are cached under the solution hash, and otherwise computed and cached. Results that pass
 * shouldLogToInflux are sent to Influx. The validation result and the critical path are then
 * published on separate output channels, each stamped with the request UUID.
 */
package ch.sbb.tms.pas.stream;

import ch.sbb.tms.pas.messaging.CriticalPathSource;
import ch.sbb.tms.pas.messaging.LoesungValidierungSource;
import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.input.LoesungContainer;
import ch.sbb.tms.pas.model.input.Parameters;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.CriticalPathGraph;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;
import ch.sbb.tms.pas.service.InfluxService;
import ch.sbb.tms.pas.service.LoesungValidierung;
import ch.sbb.tms.pas.service.Tuple;
import ch.sbb.tms.pas.store.HazelcastStore;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * validates loesungen received by {@link LoesungSink} and {@link VerkehrsplanSink}
 * and publishes the validation results and critical paths
 */
@Service
@EnableBinding({CriticalPathSource.class, LoesungValidierungSource.class})
public class LoesungValidatorProcessor {
    private static final Logger log = LoggerFactory.getLogger(LoesungValidatorProcessor.class);

    @Autowired
    private LoesungValidierung validierung;

    @Autowired
    private HazelcastStore store;

    @Autowired
    InfluxService influxService;

    @Autowired
    private CriticalPathSource criticalPathSource;

    @Autowired
    private LoesungValidierungSource validierungSource;

    /**
     * validate a list of loesungenContainer for given verkehrsplan
     *
     * @param verkehrsplan     - verkehrsplan, nothing is validated if empty
     * @param loesungen  - list of loesungContainer to validate
     */
    public void validate(Optional<Verkehrsplan> verkehrsplan, List<LoesungContainer> loesungen) {
        // An empty plan means the solution was parked by LoesungSink, so there is nothing to
        // validate yet.
        if (verkehrsplan.isEmpty()) {
            return;
        }
        
        // Joins the solution hashes with ", " so one line lists the whole batch; for hashes 17 and
        // 42 it logs "17, 42".
        log.info("validating loesungen {} against verkehrsplan {}", 
        		loesungen.stream().map(c -> c.getLoesung().getHash()).map(String::valueOf).collect(Collectors.joining(", ")), 
        		verkehrsplan.get().getHash());

        // Containers are processed one after another; an exception in one propagates out of the
        // loop, and the remaining containers in the list are not processed.
        for (LoesungContainer loesungContainer : loesungen) {

        	// Parameters, source and request UUID come from the container, while the plan is
        	// shared by all containers in the batch.
        	LoesungValidierungInput input = LoesungValidierungInput.builder()
        			.loesung(loesungContainer.getLoesung())
        			.requestUuid(loesungContainer.getRequestUuid())
        			.verkehrsplan(verkehrsplan.get())
        			.source(loesungContainer.getSource())
        			.parameters(loesungContainer.getParameters())
        			.build();

            // execute or reuse an existing validation result
            Tuple<LoesungValidierungResultat, CriticalPathGraph> result = getOrCreateLoesungValidierung(
                    input
            );

            CriticalPathGraph criticalPathGraph = result.getRight();
            LoesungValidierungResultat validierungsResultat = result.getLeft();

            // A null Zugfahrten list is logged as 0; the rule violation count is read directly
            // from the result.
            log.info("Validated solution with {} Zugfahrten. RequestUuid: {}, VerkehrsplanHash: {}, LoesungHash: {}, rule violations: {}",
                    input.getLoesung().getZugfahrten() == null ? 0 : input.getLoesung().getZugfahrten().size(),
                    input.getRequestUuid(),
                    input.getVerkehrsplan().getHash(), input.getLoesung().getHash(),
                    validierungsResultat.getRegelVerletzungen().size());

            // Influx sending sits before publishing, so a failure there also prevents both
            // messages for this container.
            if(shouldLogToInflux(input, validierungsResultat)) {
                influxService.sendResultToInflux(input, validierungsResultat, loesungContainer.getSolvingStep());
            }

            // publish results
            publish(validierungsResultat.toBuilder().loesungContainerHash(loesungContainer.getContainerHash()).requestUuid(input.getRequestUuid()).build());
            // Cached results can serve several requests. The container hash and request UUID are
            // therefore set on new objects built with toBuilder, and the stored instances are left
            // unchanged.
            publish(criticalPathGraph.toBuilder().requestUuid(input.getRequestUuid()).build());
        }
    }


    /**
     * create {@link LoesungValidierungResultat} for given verkehrsplan and loesung or
     * return already available {@link LoesungValidierungResultat}
     *
     * @param input  - input data
     * @return {@link LoesungValidierungResultat} and {@link CriticalPathGraph}
     */
    Tuple<LoesungValidierungResultat, CriticalPathGraph> getOrCreateLoesungValidierung(LoesungValidierungInput input) {
        // The cache key is the solution hash alone. Two requests carrying equal solutions get the
        // same cached result even if their parameters differ.
        Integer loesungHash = input.getLoesung().getHash();

        // Both lookups must hit. If only the result or only the graph is cached, validation runs
        // again and both entries are overwritten.
        Optional<LoesungValidierungResultat> loesungValidierungResultat = store.getLoesungValidierungResultatByHash(loesungHash);
        Optional<CriticalPathGraph> criticalPathGraph = store.getCriticalPathGraphByLoesungHash(loesungHash);

        // results are looked up by loesung hash only, so an already validated loesung is never validated again
        if (loesungValidierungResultat.isPresent() && criticalPathGraph.isPresent()) {
            // in this case we reuse the available validation result
            return Tuple.of(loesungValidierungResultat.get(), criticalPathGraph.get());
        } else {
            // execute validation and save result
            Tuple<LoesungValidierungResultat, CriticalPathGraph> resultat = validierung.validateAndGenerateCriticalPath(input);
            // The result is stored without an explicit key, while the graph is stored under
            // loesungHash. The graph key therefore matches the lookup in
            // getCriticalPathGraphByLoesungHash.
            store.putLoesungValidierungResultat(resultat.getLeft());
            store.putCriticalPathGraph(loesungHash, resultat.getRight());
            return resultat;
        }
    }

    /**
     * publish loesung validation result to queue
     *
     * @param validierungResultat {@link LoesungValidierungResultat} to be published
     */
    private void publish(LoesungValidierungResultat validierungResultat) {
        // The request UUID goes into the "UUID" header as well as the payload.
        Message< LoesungValidierungResultat > message = MessageBuilder.withPayload(validierungResultat)
                				.setHeader("UUID", validierungResultat.getRequestUuid())
                				.build();
        log.info("publishing loesung validierung for UUID {} and LoesungHash {}", validierungResultat.getRequestUuid(), validierungResultat.getLoesungHash());
        // The message is sent on the loesung validierung output channel of
        // LoesungValidierungSource.
        validierungSource.outputLoesungValidierung().send(message);
    }

    /**
     * publish critical path to queue
     *
     * @param criticalPath {@link CriticalPathGraph} to be published
     */
    private void publish(CriticalPathGraph criticalPath) {
        Message< CriticalPathGraph > message = MessageBuilder.withPayload(criticalPath)
                .setHeader("UUID", criticalPath.getRequestUuid())
                .build();
        log.info("publishing critical path for UUID {} and LoesungHash {}", criticalPath.getRequestUuid(), criticalPath.getLoesungHash());
        // Critical paths go to their own channel, separate from validation results.
        criticalPathSource.outputCriticalPath().send(message);
    }

    // Influx is used only if all three checks pass. For example, null parameters or a null
    // dontsendtoinflux flag count as switched on. However, an empty Zugfahrten list or a null
    // objective value still returns false.
    private boolean shouldLogToInflux(LoesungValidierungInput input, LoesungValidierungResultat result) {
        Parameters parameters = input.getParameters();
        boolean isSwitchedOff = parameters != null && parameters.getDontsendtoinflux() != null && parameters.getDontsendtoinflux();
        boolean hasZugfahrten = !CollectionUtils.isEmpty(input.getLoesung().getZugfahrten());
        boolean hasObjectiveValue = result.getObjectiveValue() != null;
        return !isSwitchedOff && hasZugfahrten && hasObjectiveValue;
    }
}
