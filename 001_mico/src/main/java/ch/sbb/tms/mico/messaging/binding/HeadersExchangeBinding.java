/*
 * Holds one queue's headers-exchange settings and performs the two broker calls for it. create
 * declares the queue with the consumer's durability and exclusivity, and bind binds it to the
 * configured exchange with the configured arguments. Both first call isChannelOpen, which returns
 * false when the connection is closed. Otherwise isChannelOpen opens a channel, or replaces a
 * closed one, and keeps it for later calls. IOExceptions from the broker are logged rather than
 * thrown, so a failed declare or bind does not stop the caller.
 */
package ch.sbb.tms.mico.messaging.binding;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import lombok.Builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitConsumerProperties;

@Builder
class HeadersExchangeBinding {

  private static final Logger log = LoggerFactory.getLogger(HeadersExchangeBinding.class);

  private final HeadersExchangeBindingConfiguration config;

  private final RabbitConsumerProperties consumerProperties;

  private Channel channel;

  String getQueueName() {
    return config.getQueueName();
  }

  void bind(Connection connection) {
    if (!this.isChannelOpen(connection)) {
      return;
    }
    log.debug("Binding queue [{}] to headers exchange [{}] with routing key[#] and arguments [{}]",
        config.getQueueName(),
        config.getDestination(),
        config.getBindingArguments());
    try {
      // A headers exchange matches on the arguments and ignores the routing key; the arguments are
      // copied into a fresh HashMap for the call.
      channel.queueBind(
          config.getQueueName(),
          config.getDestination(),
          "#",
          new HashMap<>(config.getBindingArguments()));
    } catch (IOException e) {
      log.error("Exception while binding queue {} to headers exchange {}",
          config.getQueueName(),
          config.getDestination(),
          e);
    }
  }

  void create(Connection connection) {
    if (!isChannelOpen(connection)) {
      return;
    }
    log.debug("declaring Queue '{}'", this.config.getQueueName());
    try {
      // Durable subscriptions give a durable queue that is not auto-deleted; otherwise, for
      // example with durableSubscription false, the queue is non-durable and auto-deleted.
      channel.queueDeclare(
          config.getQueueName(),
          consumerProperties.isDurableSubscription(),
          consumerProperties.isExclusive(),
          !consumerProperties.isDurableSubscription(),
          Collections.emptyMap());
    } catch (IOException e) {
      log.error("Exception while declaring queue {}", config.getQueueName(), e);
    }
  }

  private boolean isChannelOpen(Connection connection) {
    if (!connection.isOpen()) {
      log.error("Cannot create or bind queue {} to headers exchange {}, connection is closed",
          config.getQueueName(),
          config.getDestination());
      return false;
    }
    if (channel == null || !channel.isOpen()) {
      // false requests a non-transactional channel.
      channel = connection.createChannel(false);
    }
    return true;
  }
}
