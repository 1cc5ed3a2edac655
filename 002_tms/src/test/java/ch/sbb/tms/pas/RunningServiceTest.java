/*
 * Starts the full application on a random port under profile it, with MockMvc also configured. It
 * gives subclasses the application's ObjectMapper and a loader for the example files.
 */
package ch.sbb.tms.pas;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * One running LoesungValidatorApp (embedded Hazelcast, RabbitMQ and InfluxDB on this machine),
 * shared by all service tests.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = LoesungValidatorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("it")
public abstract class RunningServiceTest {

    @Autowired
    protected ObjectMapper mapper;

    /**
     * Reads examples/<name>.json relative to the working directory as a new tree on each call, so
     * changes stay with the caller; a root that is not an object fails the cast.
     */
    protected ObjectNode example(String name) throws IOException {
        return (ObjectNode) mapper.readTree(new File("examples/" + name + ".json"));
    }
}
