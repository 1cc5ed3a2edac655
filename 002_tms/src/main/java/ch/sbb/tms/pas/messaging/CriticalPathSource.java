/*
 * Declares the Spring Cloud Stream output channel output_critical_path; its binding is configured
 * under that same name.
 */
package ch.sbb.tms.pas.messaging;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

public interface CriticalPathSource {

	String OUTPUT_CRITICAL_PATH = "output_critical_path";

	@Output(OUTPUT_CRITICAL_PATH)
	MessageChannel outputCriticalPath();

}
