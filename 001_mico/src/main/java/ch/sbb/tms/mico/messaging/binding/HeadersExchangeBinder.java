/*
 * Declares and binds queues that consume from headers exchanges, using binding arguments taken
 * from configuration. At startup init selects the Rabbit consumer bindings whose exchange type is
 * "headers" and logs an error for any that has bindQueue set. It then builds a
 * HeadersExchangeBinding for each matching entry of the custom bindings map, keyed by queue name.
 * Whenever the connection factory reports a connection, every queue is declared on it and the
 * connection is stored. Each ConsumeOkEvent then binds the queue its consumer just started on,
 * through that stored connection.
 */
package ch.sbb.tms.mico.messaging.binding;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.listener.ConsumeOkEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitBindingProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitConsumerProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@Component
@Import(HeadersExchangeBindingConfigurations.class)
public class HeadersExchangeBinder implements ApplicationListener<ConsumeOkEvent> {

  private static final Logger log = LoggerFactory.getLogger(HeadersExchangeBinder.class);

  @Autowired
  private HeadersExchangeBindingConfigurations configuration;

  @Autowired
  private ConnectionFactory connectionFactory;

  private Connection connection;

  private Map<String, HeadersExchangeBinding> headerBindingsByQueue;

  @PostConstruct
  private void init() {

    // A missing rabbit section gives an empty map, so no headers bindings are built.
    final Map<String, RabbitBindingProperties> rabbitBindings = Optional.ofNullable(configuration.getRabbit())
        .map(AbstractExtendedBindingProperties::getBindings)
        .orElse(Collections.emptyMap());

    final Map<String, RabbitBindingProperties> headerQueues = rabbitBindings.entrySet()
        .stream()
        .filter(entry -> entry.getValue().getConsumer() != null)
        .filter(entry -> "headers".equals(entry.getValue().getConsumer().getExchangeType()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // Only logs; startup continues with the misconfigured consumer.
    headerQueues.entrySet().forEach(this::ensurePreconditions);

    final Map<String, HeadersExchangeBindingConfiguration> bindings = Optional.ofNullable(configuration.getBindings())
        .orElse(Collections.emptyMap());

    // Only bindings whose key is also a headers consumer are kept, so
    // rabbitBindings.get(...).getConsumer() is non-null here. Keys are queue names from the
    // config, so two entries naming the same queue make toMap throw IllegalStateException at
    // startup.
    headerBindingsByQueue = bindings.entrySet()
        .stream()
        .filter(entry -> headerQueues.containsKey(entry.getKey()))
        .map(entry -> createHeadersBinding(entry.getValue(), rabbitBindings.get(entry.getKey()).getConsumer()))
        .collect(Collectors.toMap(HeadersExchangeBinding::getQueueName, Function.identity()));

    if (headerBindingsByQueue.isEmpty()) {
      log.warn("No Header-Bindings configured!");
    }

    // Runs for every new connection, redeclaring all queues and replacing the stored connection
    // used by later bind calls.
    connectionFactory.addConnectionListener(conn -> {
      log.debug("Connection ready {}", conn);
      this.connection = conn;
      headerBindingsByQueue.forEach((key, value) -> value.create(connection));
    });
  }

  private void ensurePreconditions(Map.Entry<String, RabbitBindingProperties> entry) {
    if (entry.getValue().getConsumer().isBindQueue()) {
      log.error("Consumer {} is of Type headers, bindQueue: false is needed!", entry.getKey());
    }
  }

  private HeadersExchangeBinding createHeadersBinding(HeadersExchangeBindingConfiguration config, RabbitConsumerProperties rabbitConsumerProperties) {
    return HeadersExchangeBinding.builder()
        .config(config)
        .consumerProperties(rabbitConsumerProperties)
        .build();
  }

  @Override
  public void onApplicationEvent(ConsumeOkEvent event) {
    log.debug("Consumer ready {}", event);
    // Events for queues without a headers binding are ignored.
    Optional.ofNullable(headerBindingsByQueue.get(event.getQueue()))
        .ifPresent(headersBinding -> headersBinding.bind(connection));
  }

  /**
   * Returns the live key set of the map, not a copy.
   */
  Set<String> getQueuesForHeadersBinding() {
    return headerBindingsByQueue.keySet();
  }


}
