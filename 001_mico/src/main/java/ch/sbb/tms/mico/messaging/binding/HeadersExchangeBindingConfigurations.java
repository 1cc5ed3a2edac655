/*
 * Binds properties under spring.cloud.stream: the custom headers-exchange bindings and the Rabbit
 * binder's extended binding properties, both keyed by binding name, which HeadersExchangeBinder
 * uses to join them.
 */
package ch.sbb.tms.mico.messaging.binding;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitExtendedBindingProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(
    prefix = "spring.cloud.stream"
)
@Data
public class HeadersExchangeBindingConfigurations {

  private Map<String, HeadersExchangeBindingConfiguration> bindings;
  private RabbitExtendedBindingProperties rabbit;
}
