/*
 * Starts an embedded Hazelcast member, then a non-web Spring context that imports only
 * HazelcastClientProperties and FluxHazelcastInstance. It checks that a map written through the
 * client lands in the member under the configured name suffix, and that the client reports UP. The
 * @After method closes the context, then all clients, then the member.
 */
package ch.sbb.tms.mico.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import org.junit.After;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * FluxHazelcastInstance as a client of a Hazelcast member on this machine (hazelcast.host set).
 */
public class FluxHazelcastInstanceTest {

    @Configuration
    @EnableConfigurationProperties
    @Import({HazelcastClientProperties.class, FluxHazelcastInstance.class})
    static class Client {
    }

    private HazelcastInstance member;
    private ConfigurableApplicationContext context;

    @After
    public void shutdown() {
        if (context != null) {
            context.close();
        }
        HazelcastClient.shutdownAll();
        member.shutdown();
    }

    @Test
    public void clientWithOnlyTheHostConfiguredUsesTheMembersMaps() {
        Config config = new Config();
        // Multicast joining is off, so the member does not join other members on the network and
        // forms a cluster of its own.
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        member = Hazelcast.newHazelcastInstance(config);
        // The member may not bind its first preferred port, so the actual port is read back and
        // handed to the client.
        int port = member.getCluster().getLocalMember().getAddress().getPort();

        context = new SpringApplicationBuilder(Client.class).web(WebApplicationType.NONE)
                .properties("hazelcast.host=127.0.0.1:" + port, "hazelcast.nameSuffix=-test").run();
        FluxHazelcastInstance client = context.getBean(FluxHazelcastInstance.class);
        client.<String, String>getMap("plans").put("1001", "Verkehrsplan");

        // The client wrote map "plans" but the member holds "plans-test", because the nameSuffix
        // property is appended to map names.
        assertThat(member.<String, String>getMap("plans-test").get("1001")).isEqualTo("Verkehrsplan");
        assertThat(client.health().getStatus()).isEqualTo(Status.UP);
    }
}
