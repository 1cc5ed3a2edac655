/*
 * Declares the Spring Cloud Stream output channel output_loesung_validierung; the constant lets
 * senders and binding configuration name the same channel.
 */
package ch.sbb.tms.pas.messaging;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

public interface LoesungValidierungSource {

	String OUTPUT_LOESUNG_VALIDIERUNG = "output_loesung_validierung";

	@Output(OUTPUT_LOESUNG_VALIDIERUNG)
	MessageChannel outputLoesungValidierung();

}
