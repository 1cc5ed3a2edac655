/*
 * Runs a caller's function on one RabbitMQ delivery, then acknowledges or rejects that delivery
 * depending on the outcome. A caller gets an Executor from executor() and configures it: the
 * channel and delivery tag, a JSON payload or a ready input, and optionally a span name, retry
 * settings and a trace extractor. It then calls apply or accept, which hands the Executor to
 * execute. Redelivered messages are rejected before anything runs. Otherwise the input is decoded,
 * extracted trace values go into the MDC, the function runs (wrapped in RetryingFunction when
 * retry is set), the delivery is acked or rejected, and the MDC keys are removed again.
 */
package ch.sbb.tms.mico.messaging;

import static java.util.Objects.requireNonNull;

import brave.Tracer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class MessageAcknowledgmentHandler {

  private static final Logger log = LoggerFactory.getLogger(MessageAcknowledgmentHandler.class);

  private final ObjectMapper objectMapper;

  /**
   * Mutable builder for one delivery; every setter returns the same instance so calls chain, and
   * nothing is reset after execution, so reusing an instance carries earlier settings over. Being
   * an inner class lets it call the outer execute.
   */
  public class Executor<I, O> {

    private Channel channel;
    private Long deliveryTag;
    private boolean redelivered;
    /**
     * Set only by withPayload; if both withPayload and withInput were called, getInput still
     * decodes the payload because it checks this flag first.
     */
    private boolean json;
    private byte[] payload;
    private I input;

    private String spanName;
    private Tracer tracer;

    private Class<I> inputType;

    private Function<I, Map<String, String>> traceExtractor;

    private Function<I, O> function;

    private boolean retry;
    private int maxRetries;
    private long retryWaitTimeMillis;
    private Class<? extends RuntimeException> handledExceptionTyp;

    private Executor() {
    }

    /**
     * The header is logged before the null checks, so a null channel still shows up in the log
     * before requireNonNull throws.
     */
    public Executor<I, O> withHeader(Channel channel, Long deliveryTag, boolean redelivered) {
      log.info("received message with channel: {}, deliveryTag: {}, redelivered: {}", channel, deliveryTag,
          redelivered);
      requireNonNull(channel, "channel");
      requireNonNull(deliveryTag, "deliveryTag");
      this.channel = channel;
      this.deliveryTag = deliveryTag;
      this.redelivered = redelivered;
      return this;
    }

    public Executor<I, O> withSpanName(String spanName, Tracer tracer) {
      this.spanName = spanName;
      this.tracer = tracer;
      return this;
    }

    public Executor<I, O> withPayload(byte[] input, Class<I> type) {
      requireNonNull(input, "input");
      requireNonNull(type, "type");
      this.json = true;
      this.payload = input;
      this.inputType = type;
      return this;
    }

    /**
     * type is not checked here because getInput ignores inputType whenever json is false.
     */
    public Executor<I, O> withInput(I input, Class<I> type) {
      requireNonNull(input, "input");
      this.inputType = type;
      this.input = input;
      return this;
    }

    /**
     * maxRetries counts retries after the first call, so 2 allows up to three calls of the
     * function.
     */
    public Executor<I, O> withRetry(int maxRetries, long retryWaitTimeMillis,
        Class<? extends RuntimeException> handledExceptionTyp) {
      requireNonNull(handledExceptionTyp, "handledExceptionTyp");
      this.retry = true;
      this.maxRetries = maxRetries;
      this.retryWaitTimeMillis = retryWaitTimeMillis;
      this.handledExceptionTyp = handledExceptionTyp;
      return this;
    }

    public Executor<I, O> withTraceExtractor(Function<I, Map<String, String>> traceExtractor) {
      requireNonNull(traceExtractor, "traceExtractor");
      this.traceExtractor = traceExtractor;
      return this;
    }

    public O apply(Function<I, O> function) {
      this.function = function;
      return MessageAcknowledgmentHandler.this.execute(this);
    }

    /**
     * The consumer is wrapped in a function returning null so it goes through the same execute
     * path; that null result is discarded.
     */
    public void accept(Consumer<I> function) {
      this.function = in -> {
        function.accept(in);
        return null;
      };
      MessageAcknowledgmentHandler.this.execute(this);
    }
  }


  public <I, O> Executor<I, O> executor() {
    return new Executor<>();
  }

  /**
   * Lets the IOException from nack leave execute without a throws clause.
   */
  @SneakyThrows
  private <I, O> O execute(Executor<I, O> params) {
    // A redelivered message is rejected without requeue and an exception is raised, so the
    // function never runs a second time for the same message.
    if (params.redelivered) {
      nack(params.channel, params.deliveryTag);
      throw new IllegalStateException("This message has been redelivered and will be discarded.");
    }

    if (params.tracer != null && params.tracer.currentSpan() != null) {
      // The span is named only when one is active on this thread.
      params.tracer.currentSpan().name(params.spanName);
    }

    return doExecute(params);
  }

  /**
   * traces lives outside the try so the finally block can clear MDC keys even when the function
   * fails; if decoding fails first, traces stays null and nothing is removed.
   */
  private <I, O> O doExecute(Executor<I, O> params) throws IOException {
    O output;
    Map<String, String> traces = null;
    try {
      final I input = getInput(params);
      traces = getTraces(params, input);
      output = getFunction(params).apply(input);
      // The ack comes only after the function returned; if ack itself throws, the catch below
      // still tries to reject the same tag.
      ack(params.channel, params.deliveryTag);
      return output;
    } catch (Exception e) {
      log.error("Could not process message", e);
      nack(params.channel, params.deliveryTag);
      // The original exception is rethrown, unless nack's own IOException replaces it first.
      throw e;
    } finally {
      postprocess(traces);
    }
  }

  private <I, O> I getInput(Executor<I, O> params) throws IOException {
    final I input;
    if (params.json) {
      input = objectMapper.readerFor(params.inputType).readValue(params.payload);
    } else {
      input = params.input;
    }
    return input;
  }

  private <I, O> Map<String, String> getTraces(Executor<I, O> params, I input) {
    final Map<String, String> traces;
    if (params.traceExtractor != null) {
      traces = preprocess(params.traceExtractor, input);
    } else {
      traces = null;
    }
    return traces;
  }


  /**
   * Each extracted entry is put into the MDC, overwriting any existing value under the same key;
   * postprocess later removes those keys entirely.
   */
  private <I> Map<String, String> preprocess(Function<I, Map<String, String>> traceExtractor, I input) {
    final Map<String, String> traces;
    traces = traceExtractor.apply(input);
    if (!CollectionUtils.isEmpty(traces)) {
      traces.forEach(MDC::put);
    }
    return traces;
  }

  private <I, O> Function<I, O> getFunction(Executor<I, O> params) {
    final Function<I, O> function;
    if (params.retry) {
      function = new RetryingFunction<>(
          params.function,
          params.maxRetries,
          params.retryWaitTimeMillis,
          params.handledExceptionTyp);
    } else {
      function = params.function;
    }
    return function;
  }

  private void ack(Channel channel, Long deliveryTag) throws IOException {
    if (channel != null && channel.isOpen()) {
      log.info("acking message with channel: {}, deliveryTag: {}", channel, deliveryTag);
      // multiple=false acknowledges only this delivery tag, not earlier unacked ones.
      channel.basicAck(deliveryTag, false);
    } else {
      log.info("not acking message because channel is null");
    }
  }

  private void nack(Channel channel, Long deliveryTag) throws IOException {
    if (channel != null && channel.isOpen()) {
      log.info("nacking message with channel: {}, deliveryTag: {}", channel, deliveryTag);
      // requeue=false, so the broker does not redeliver the message; it is dropped or
      // dead-lettered according to the queue's settings.
      channel.basicReject(deliveryTag, false);
    } else {
      log.info("not nacking message because channel is null");
    }
  }

  private void postprocess(Map<String, String> traces) {
    if (!CollectionUtils.isEmpty(traces)) {
      traces.keySet().forEach(MDC::remove);
    }
  }

}
