/*
 * Binds a Spring Cloud Stream input channel headers_in and adds every payload it receives to the
 * static RECEIVED queue, which tests poll.
 */
package ch.sbb.tms.pas.stream;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.SubscribableChannel;

/**
 * A consumer on the headers exchange of the "it" profile; keeps what it receives.
 */
@EnableBinding(HeadersBindingTestSink.HeadersIn.class)
public class HeadersBindingTestSink {

    /**
     * Static so tests read it without the bean; it lives across tests and must be cleared before
     * use.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    public interface HeadersIn {
        @Input("headers_in")
        SubscribableChannel input();
    }

    @StreamListener("headers_in")
    public void receive(String payload) {
        RECEIVED.add(payload);
    }
}
