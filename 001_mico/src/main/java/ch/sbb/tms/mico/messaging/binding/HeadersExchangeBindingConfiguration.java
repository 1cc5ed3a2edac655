package ch.sbb.tms.mico.messaging.binding;

import java.util.Map;

import lombok.Data;

/**
 * The part of a spring.cloud.stream.bindings.&lt;name&gt; entry that a headers-exchange binding
 * needs: the exchange (destination), the group and the headers to bind with (bindingArguments,
 * e.g. x-match: all).
 */
@Data
public class HeadersExchangeBindingConfiguration {

  private String destination;
  private String group;
  private Map<String, String> bindingArguments;

  /**
   * The queue the Rabbit binder consumes for this binding.
   */
  public String getQueueName() {
    return destination + "." + group;
  }
}
