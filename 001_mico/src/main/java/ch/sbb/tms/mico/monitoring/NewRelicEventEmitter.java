/*
 * Reports pod lifecycle to New Relic as attribute-free custom events: one "StartPod" event once
 * Spring signals that the application is ready, then a "HeartBeat" event from the scheduler.
 */
package ch.sbb.tms.mico.monitoring;

import com.newrelic.api.agent.NewRelic;

import java.util.Collections;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
public class NewRelicEventEmitter implements ApplicationListener<ApplicationReadyEvent> {

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        NewRelic.getAgent().getInsights().recordCustomEvent("StartPod", Collections.emptyMap());
    }

    @Scheduled(fixedRate = 60000)
    public void hearbeat() {
        NewRelic.getAgent().getInsights().recordCustomEvent("HeartBeat", Collections.emptyMap());
    }
}
