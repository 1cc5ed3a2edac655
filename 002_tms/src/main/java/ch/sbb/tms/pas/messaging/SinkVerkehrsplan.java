/*
 * Declares the Spring Cloud Stream input channel named verkehrsplan, to which message handlers
 * subscribe through that binding name.
 */
package ch.sbb.tms.pas.messaging;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.SubscribableChannel;

public interface SinkVerkehrsplan {

	String VERKEHRSPLAN = "verkehrsplan";

	@Input(VERKEHRSPLAN)
	SubscribableChannel input();
}
