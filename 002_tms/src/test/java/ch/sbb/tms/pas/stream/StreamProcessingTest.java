/*
 * Publishes Verkehrsplan and Loesung containers to the broker and follows the results out. Each
 * test declares its own queues on the loesung-validierung and critical-path exchanges and picks
 * out its messages by the UUID header. It then checks the Hazelcast store, the REST listing and
 * the InfluxDB execution measurement. A Loesung whose Verkehrsplan is not yet known is parked in
 * the store until the Verkehrsplan arrives; one for a known Verkehrsplan is validated at once.
 */
package ch.sbb.tms.pas.stream;

import static org.assertj.core.api.Assertions.assertThat;

import ch.sbb.tms.pas.RunningServiceTest;
import ch.sbb.tms.pas.model.input.LoesungContainer;
import ch.sbb.tms.pas.store.HazelcastStore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.influxdb.dto.BoundParameterQuery;
import org.influxdb.dto.Point;
import org.influxdb.dto.QueryResult;
import org.junit.Before;
import org.junit.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.influxdb.InfluxDBTemplate;

/**
 * Verkehrsplan and Loesung messages through the real broker: results published with the request's
 * UUID, stored in Hazelcast and written to InfluxDB.
 */
public class StreamProcessingTest extends RunningServiceTest {

    @Autowired
    private RabbitTemplate rabbit;

    @Autowired
    private AmqpAdmin admin;

    @Autowired
    private HazelcastStore store;

    @Autowired
    private InfluxDBTemplate<Point> influx;

    @Autowired
    private TestRestTemplate rest;

    private String validierungen;
    private String criticalPaths;

    /**
     * New queues are declared for each test before anything is published, so no output of the test
     * can pass before a queue exists.
     */
    @Before
    public void listenToTheOutputs() {
        validierungen = listen("loesung-validierung");
        criticalPaths = listen("critical-path");
    }

    @Test
    public void loesungIsParkedUntilItsVerkehrsplanArrives() throws Exception {
        UUID requestUuid = UUID.randomUUID();
        // The Loesung arrives first, for Verkehrsplan hash 5101, which has not been published yet.
        publish("loesung", loesungContainer(requestUuid, 5101, 5201, false));

        // No result comes within 3 s, and the container stays parked under its Verkehrsplan hash.
        assertThat(receive(validierungen, requestUuid, 3000)).isNull();
        assertThat(store.getLoesungContainersByVerkehsplanHash(5101)).hasSize(1);

        // The Verkehrsplan releases the parked Loesung. Its result carries containerHash 77 back
        // as loesungContainerHash, and the parked entry is removed.
        publish("verkehrsplan", verkehrsplanContainer(requestUuid, 5101));

        JsonNode result = receive(validierungen, requestUuid);
        assertThat(result.get("loesungHash").asInt()).isEqualTo(5201);
        assertThat(result.get("loesungContainerHash").asInt()).isEqualTo(77);
        assertThat(result.get("regelVerletzungen")).hasSize(5);
        assertThat(receive(criticalPaths, requestUuid).get("zugfahrtabschnittEdges")).hasSize(6);
        assertThat(store.getLoesungContainersByVerkehsplanHash(5101)).isEmpty();

        JsonNode stored = mapper.readTree(rest.getForObject("/loesungValidierungResultate/" + requestUuid, String.class));
        assertThat(stored.at("/_embedded/loesungValidierungResultatList/0/loesungHash").asInt()).isEqualTo(5201);

        // Exactly one execution point for this request, holding the objective value, the
        // Verkehrsplan's label and the solving step.
        List<QueryResult.Series> points = executionPoints(requestUuid);
        assertThat(points).hasSize(1);
        List<String> columns = points.get(0).getColumns();
        List<Object> values = points.get(0).getValues().get(0);
        assertThat(values.get(columns.indexOf("loesungObjValue"))).isEqualTo(7.0);
        assertThat(values.get(columns.indexOf("verkehrsplanLabel"))).isEqualTo("Beispiel");
        assertThat(values.get(columns.indexOf("solvingStep"))).isEqualTo("SOLVE");
    }

    @Test
    public void loesungenParkedAtTheSameTimeForOneVerkehrsplanAreAllKept() throws Exception {
        // 40 containers for the same Verkehrsplan hash are put from 8 threads at once; all 40 must
        // remain, so no put may overwrite another.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> puts = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            LoesungContainer container = mapper.treeToValue(loesungContainer(UUID.randomUUID(), 5103, 5300 + i, false), LoesungContainer.class);
            puts.add(pool.submit(() -> store.putLoesungContainer(container)));
        }
        for (Future<?> put : puts) {
            put.get();
        }
        pool.shutdown();

        assertThat(store.getLoesungContainersByVerkehsplanHash(5103)).hasSize(40);
        // Cleared so that these parked containers do not stay in the shared store.
        store.clearLoesungContainerByVerkehrsplanHash(5103);
    }

    @Test
    public void loesungForAKnownVerkehrsplanIsValidatedAtOnceAndKeptOutOfInfluxOnRequest() throws Exception {
        UUID requestUuid = UUID.randomUUID();
        publish("verkehrsplan", verkehrsplanContainer(requestUuid, 5102));
        // Waits up to 20 s, in 100 ms steps, until the Verkehrsplan is stored, so the Loesung
        // finds it and is not parked.
        long deadline = System.currentTimeMillis() + 20000;
        while (!store.getVerkehrsplanByHash(5102).isPresent() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }

        publish("loesung", loesungContainer(requestUuid, 5102, 5202, true));

        assertThat(receive(validierungen, requestUuid).get("loesungHash").asInt()).isEqualTo(5202);
        assertThat(receive(criticalPaths, requestUuid).get("loesungHash").asInt()).isEqualTo(5202);
        assertThat(store.getLoesungValidierungResultatByHash(5202)).isPresent();
        // dontsendtoinflux was true, so the query finds no series.
        assertThat(executionPoints(requestUuid)).isNull();
    }

    @Test
    public void headersExchangeConsumerGetsOnlyMessagesWhoseHeadersMatch() throws Exception {
        // Cleared first, since RECEIVED is static and may still hold earlier payloads.
        HeadersBindingTestSink.RECEIVED.clear();
        // Both messages go to the headers exchange with an empty routing key; only the kind header
        // differs.
        rabbit.send("tms-headers-test", "", MessageBuilder.withBody("other".getBytes()).setContentType("text/plain")
                .setHeader("kind", "verkehrsplan").build());
        rabbit.send("tms-headers-test", "", MessageBuilder.withBody("match".getBytes()).setContentType("text/plain")
                .setHeader("kind", "loesung").build());

        assertThat(HeadersBindingTestSink.RECEIVED.poll(20, TimeUnit.SECONDS)).isEqualTo("match");
        // A further 2 s wait finds nothing, so the verkehrsplan message was not delivered.
        assertThat(HeadersBindingTestSink.RECEIVED.poll(2, TimeUnit.SECONDS)).isNull();
    }

    private String listen(String exchange) {
        // Exclusive, so it goes with the test's connection, and not auto-deleted by a receive that times out.
        Queue queue = new Queue("it." + exchange + "." + UUID.randomUUID(), false, true, false);
        admin.declareQueue(queue);
        // Routing key # so that, on a topic exchange, the binding matches every key.
        admin.declareBinding(new Binding(queue.getName(), Binding.DestinationType.QUEUE, exchange, "#", null));
        return queue.getName();
    }

    private void publish(String exchange, ObjectNode container) throws Exception {
        // Sent with an empty routing key and content type application/json.
        rabbit.send(exchange, "", MessageBuilder.withBody(mapper.writeValueAsBytes(container)).setContentType("application/json").build());
    }

    /**
     * The first message on the queue whose UUID header is the request's; null when none came in
     * time. Messages of other requests (such as ones left on the broker) are passed over.
     */
    private JsonNode receive(String queue, UUID requestUuid, long timeoutMillis) throws Exception {
        // left is recomputed after each receive, so messages of other requests use up time but
        // never extend the deadline.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = deadline - System.currentTimeMillis()) {
            Message message = rabbit.receive(queue, left);
            // String.valueOf turns a missing header into "null", which never equals a UUID;
            // messages that do not match are consumed and dropped.
            if (message != null && requestUuid.toString().equals(String.valueOf(message.getMessageProperties().getHeaders().get("UUID")))) {
                return mapper.readTree(message.getBody());
            }
        }
        return null;
    }

    private JsonNode receive(String queue, UUID requestUuid) throws Exception {
        // 30 s by default; a timeout fails with the queue and UUID named.
        JsonNode payload = receive(queue, requestUuid, 30000);
        assertThat(payload).as("message with UUID " + requestUuid + " on " + queue).isNotNull();
        return payload;
    }

    private ObjectNode loesungContainer(UUID requestUuid, int verkehrsplanHash, int loesungHash, boolean dontsendtoinflux) throws Exception {
        // containerHash 77 is the value loesungIsParkedUntilItsVerkehrsplanArrives expects back as
        // loesungContainerHash.
        ObjectNode container = mapper.createObjectNode().put("requestUuid", requestUuid.toString()).put("source", "it").put("containerHash", 77);
        container.putObject("parameters").put("dontsendtoinflux", dontsendtoinflux);
        // The example Loesung gets its own hash and points at the given Verkehrsplan hash.
        container.set("loesung", example("loesung").put("hash", loesungHash).put("verkehrsplanHash", verkehrsplanHash));
        return container;
    }

    private ObjectNode verkehrsplanContainer(UUID requestUuid, int hash) throws Exception {
        ObjectNode container = mapper.createObjectNode().put("requestUuid", requestUuid.toString());
        container.set("verkehrsplan", example("verkehrsplan").put("hash", hash));
        return container;
    }

    private List<QueryResult.Series> executionPoints(UUID requestUuid) {
        // The UUID is bound as a query parameter instead of being written into the query text.
        QueryResult result = influx.query(BoundParameterQuery.QueryBuilder.newQuery("SELECT * FROM execution WHERE uuid = $uuid")
                .forDatabase(influx.getDatabase())
                .bind("uuid", requestUuid.toString())
                .create());
        // One statement gives one result; its series list is null when no point matches, which the
        // dontsendtoinflux test relies on.
        return result.getResults().get(0).getSeries();
    }
}
