/*
 * Runs MessageAcknowledgmentHandler's fluent executor against a real RabbitMQ broker. Each test
 * declares a fresh queue whose rejected messages are dead-lettered into a second, server-named
 * queue. It then publishes a JSON job, fetches it unacknowledged with basicGet and runs it through
 * withHeader, withPayload and optional trace, span or retry settings before apply or accept.
 * assertSettled then counts both queues to prove that each delivery was acked (dead letters
 * unchanged) or rejected without requeue (one more dead letter).
 */
package ch.sbb.tms.mico.messaging;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import brave.Tracing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

/**
 * Deliveries from the RabbitMQ broker on this machine (localhost:5672, guest/guest). Rejected
 * messages are dead-lettered to a second queue, so a reject is told apart from an ack.
 */
public class MessageAcknowledgmentHandlerTest {

    private static Connection connection;

    private final MessageAcknowledgmentHandler handler = new MessageAcknowledgmentHandler(new ObjectMapper());
    private Channel channel;
    private String queue;
    private String deadLetters;

    /**
     * Public fields let Jackson bind the JSON payload without setters; a missing field such as
     * requestId stays null.
     */
    public static class Job {
        public String requestId;
        public int value;
    }

    @BeforeClass
    public static void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // The rabbitmq.host system property selects another broker, while port and credentials
        // stay at the client defaults.
        factory.setHost(System.getProperty("rabbitmq.host", "localhost"));
        connection = factory.newConnection();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        connection.close();
    }

    @Before
    public void declareQueues() throws Exception {
        channel = connection.createChannel();
        deadLetters = channel.queueDeclare().getQueue();
        Map<String, Object> arguments = new HashMap<>();
        // The empty exchange name is the default exchange, which routes by queue name, so rejected
        // messages go straight to the deadLetters queue.
        arguments.put("x-dead-letter-exchange", "");
        arguments.put("x-dead-letter-routing-key", deadLetters);
        // Non-durable, exclusive and auto-delete, so the queue vanishes with the connection; the
        // dead-letter arguments make a reject without requeue move the message instead of dropping
        // it.
        queue = channel.queueDeclare("", false, true, true, arguments).getQueue();
    }

    @After
    public void closeChannel() throws Exception {
        // A channel-level error closes the channel, so it may already be closed here.
        if (channel.isOpen()) {
            channel.close();
        }
    }

    @Test
    public void jsonMessageIsHandledWithItsTraceKeysInTheMdcAndAcked() throws Exception {
        GetResponse delivery = deliver("{\"requestId\":\"r-1\",\"value\":3}");
        Map<String, String> mdcDuringCall = new HashMap<>();

        // withHeader gets the channel and the delivery tag so that the handler can ack or reject
        // this exact delivery; the redelivered flag decides whether the job runs at all, as the
        // rejection test shows.
        Integer result = handler.<Job, Integer>executor()
                .withHeader(channel, delivery.getEnvelope().getDeliveryTag(), delivery.getEnvelope().isRedeliver())
                .withPayload(delivery.getBody(), Job.class)
                .withTraceExtractor(job -> Collections.singletonMap("requestId", job.requestId))
                .apply(job -> {
                    // The MDC value is captured inside the call, because the entry must be gone
                    // once apply returns.
                    mdcDuringCall.put("requestId", MDC.get("requestId"));
                    return job.value * 2;
                });

        assertThat(result).isEqualTo(6);
        assertThat(mdcDuringCall).containsEntry("requestId", "r-1");
        assertThat(MDC.get("requestId")).isNull();
        assertSettled(0);
    }

    @Test
    public void messageIsAckedWhenTheTracerHasNoActiveSpan() throws Exception {
        GetResponse delivery = deliver("{\"value\":4}");
        // A fresh Tracing has no current span, yet the job must still run under withSpanName and
        // be acked.
        try (Tracing tracing = Tracing.newBuilder().build()) {
            Integer result = handler.<Job, Integer>executor()
                    .withHeader(channel, delivery.getEnvelope().getDeliveryTag(), false)
                    .withSpanName("job", tracing.tracer())
                    .withPayload(delivery.getBody(), Job.class)
                    .apply(job -> job.value);
            assertThat(result).isEqualTo(4);
        }
        assertSettled(0);
    }

    @Test
    public void failedOrRedeliveredMessageIsRejectedWithoutRequeue() throws Exception {
        GetResponse delivery = deliver("{\"value\":1}");
        assertThatThrownBy(() -> handler.<Job, Void>executor()
                .withHeader(channel, delivery.getEnvelope().getDeliveryTag(), false)
                .withPayload(delivery.getBody(), Job.class)
                .accept(job -> {
                    throw new IllegalStateException("failed");
                })).hasMessage("failed");
        assertSettled(1);

        deliver("{\"value\":2}");
        // basicRecover(true) requeues the unacked message, so the next basicGet sees it with the
        // redelivered flag set.
        channel.basicRecover(true);
        GetResponse redelivery = channel.basicGet(queue, false);
        assertThat(redelivery.getEnvelope().isRedeliver()).isTrue();
        AtomicInteger calls = new AtomicInteger();
        assertThatThrownBy(() -> handler.<Job, Void>executor()
                .withHeader(channel, redelivery.getEnvelope().getDeliveryTag(), true)
                .withPayload(redelivery.getBody(), Job.class)
                .accept(job -> calls.incrementAndGet())).isInstanceOf(IllegalStateException.class);
        // A redelivered message is rejected before the job runs, so the function is never called
        // and a second dead letter appears.
        assertThat(calls).hasValue(0);
        assertSettled(2);
    }

    @Test
    public void onlyTheHandledExceptionTypeIsRetried() throws Exception {
        GetResponse delivery = deliver("{\"value\":1}");
        AtomicInteger calls = new AtomicInteger();
        String result = handler.<Job, String>executor()
                .withHeader(channel, delivery.getEnvelope().getDeliveryTag(), false)
                .withPayload(delivery.getBody(), Job.class)
                .withRetry(2, 10, IllegalArgumentException.class)
                .apply(job -> {
                    // The job fails on calls 1 and 2 and succeeds on call 3, which matches the
                    // first attempt plus the retry count of 2.
                    if (calls.incrementAndGet() < 3) {
                        throw new IllegalArgumentException("not yet");
                    }
                    return "done";
                });
        assertThat(result).isEqualTo("done");
        assertThat(calls).hasValue(3);
        assertSettled(0);

        GetResponse other = deliver("{\"value\":2}");
        AtomicInteger otherCalls = new AtomicInteger();
        assertThatThrownBy(() -> handler.<Job, String>executor()
                .withHeader(channel, other.getEnvelope().getDeliveryTag(), false)
                .withPayload(other.getBody(), Job.class)
                .withRetry(2, 10, IllegalArgumentException.class)
                .apply(job -> {
                    otherCalls.incrementAndGet();
                    // This exception is not the retried type, so the first failure ends processing
                    // and the delivery is rejected, giving one dead letter.
                    throw new UnsupportedOperationException("never retried");
                })).isInstanceOf(UnsupportedOperationException.class);
        assertThat(otherCalls).hasValue(1);
        assertSettled(1);
    }

    private GetResponse deliver(String json) throws Exception {
        channel.basicPublish("", queue, null, json.getBytes());
        GetResponse delivery = null;
        // Polls up to 50 times with 100 ms pauses, about 5 s in all, because the message may not
        // be queued yet when basicPublish returns; returns null if it never arrives.
        for (int i = 0; i < 50 && delivery == null; i++) {
            delivery = channel.basicGet(queue, false);
            Thread.sleep(delivery == null ? 100 : 0);
        }
        return delivery;
    }

    /**
     * Closing the channel would requeue an unsettled message, so afterwards the queue holds none
     * only when all were acked or rejected; rejected ones are among the dead letters.
     */
    private void assertSettled(int rejected) throws Exception {
        channel.close();
        channel = connection.createChannel();
        // Gives the broker time to requeue or dead-letter before the counts are read.
        Thread.sleep(200);
        assertThat(channel.messageCount(queue)).isZero();
        assertThat(channel.messageCount(deadLetters)).isEqualTo(rejected);
    }
}
