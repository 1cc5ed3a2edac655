/*
 * Reports the health of Rabbit listener consumers from their failure events. The failures bean
 * forwards every ListenerContainerConsumerFailedEvent to registerEvent, which keeps the most
 * recent fatal one. doHealthCheck reports down with that event's reason, source and throwable
 * while one is stored, and up otherwise. Both paths read and write the event under the same lock.
 * Nothing ever clears it, so after one fatal failure the indicator stays down for the life of the
 * bean.
 */
package ch.sbb.tms.mico.messaging;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.listener.ListenerContainerConsumerFailedEvent;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class RabbitConsumerHealthIndicator extends AbstractHealthIndicator {

  public RabbitConsumerHealthIndicator() {
    super("Rabbit-Consumer health check failed");
  }

  @Bean
  public ApplicationListener<ListenerContainerConsumerFailedEvent> failures() {
    return failure -> registerEvent(failure);
  }

  /**
   * Guards event so listener threads and health checks see a consistent value.
   */
  private final Object lock = new Object[] {};

  private ListenerContainerConsumerFailedEvent event;

  private void registerEvent(ListenerContainerConsumerFailedEvent event) {
    synchronized (lock) {
      log.debug("received: {}", event);
      // Non-fatal failures are logged only and never change the health status.
      if (event.isFatal()) {
        this.event = event;
      }
    }
  }

  @Override
  protected void doHealthCheck(Health.Builder builder) {
    synchronized (lock) {
      if (event != null) {
        builder.down() //
          .withDetail("reason", Objects.toString(event.getReason())) //
          .withDetail("source", Objects.toString(event.getSource())) //
          .withException(event.getThrowable()) //
          .build();
      } else {
        builder.up().build();
      }
    }
  }

}
