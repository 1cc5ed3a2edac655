/*
 * Starts the Spring Boot application that runs the Loesung validation web endpoints found under
 * this package. It also pulls in a fixed set of shared configuration and infrastructure classes
 * from the mico library: CORS, Hazelcast client, InfluxDB, REST, security, Swagger, logging,
 * request-id propagation, RabbitMQ consumer health, headers-exchange binding and New Relic event
 * emission.
 */
package ch.sbb.tms.pas;

import ch.sbb.tms.mico.config.CorsConfig;
import ch.sbb.tms.mico.config.FluxHazelcastInstance;
import ch.sbb.tms.mico.config.HazelcastClientProperties;
import ch.sbb.tms.mico.config.InfluxDBConfiguration;
import ch.sbb.tms.mico.config.LoggingConfig;
import ch.sbb.tms.mico.config.RestConfig;
import ch.sbb.tms.mico.config.SecurityConfig;
import ch.sbb.tms.mico.config.SwaggerConfig;
import ch.sbb.tms.mico.logging.LogbackHealthIndicator;
import ch.sbb.tms.mico.logging.RequestIdPropagator;
import ch.sbb.tms.mico.messaging.RabbitConsumerHealthIndicator;
import ch.sbb.tms.mico.messaging.binding.HeadersExchangeBinder;
import ch.sbb.tms.mico.monitoring.NewRelicEventEmitter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Component scanning starts at this class's package, so the controllers and messaging interfaces
 * in its subpackages are picked up, and scheduled methods in any scanned bean are run.
 */
@EnableScheduling
@SpringBootApplication
@Import({ CorsConfig.class, FluxHazelcastInstance.class, HazelcastClientProperties.class, InfluxDBConfiguration.class,
		RabbitConsumerHealthIndicator.class, RestConfig.class, SecurityConfig.class, SwaggerConfig.class,
		NewRelicEventEmitter.class, HeadersExchangeBinder.class, LoggingConfig.class, RequestIdPropagator.class,
		LogbackHealthIndicator.class})
public class LoesungValidatorApp {

	// Builds the application context from this class's annotations and passes the command-line
	// arguments on as property sources.
	public static void main(String[] args) {
		SpringApplication.run(LoesungValidatorApp.class, args);
	}

}
