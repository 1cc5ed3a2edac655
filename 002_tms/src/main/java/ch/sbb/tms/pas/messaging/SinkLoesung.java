/*
 * Declares the Spring Cloud Stream input channel named loesung, to which message handlers can
 * subscribe.
 */
package ch.sbb.tms.pas.messaging;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.SubscribableChannel;

public interface SinkLoesung {

	String LOESUNG = "loesung";

	@Input(LOESUNG)
	SubscribableChannel input();
}
