/*
 * Tests the validator's command line end to end by starting it in a separate JVM and checking its
 * exit code, stdout and stderr. The run helper builds the java command, sends both streams to
 * temporary files, waits, and returns them in a Run. One test parses stdout as the result JSON;
 * the other omits the problem instance.
 */
package ch.sbb.tms.pascli;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the command-line validator as its own process, the way a user starts it.
 */
public class LoesungValidatorConsoleAppTest {

    @Test
    public void validatesTheExampleFilesAndPrintsOnlyTheResultJson() throws Exception {
        // The relative example paths resolve against the child's working directory, which it
        // inherits from the test.
        Run run = run("-problem_instance", "examples/verkehrsplan.json", "-solution", "examples/loesung.json");

        assertThat(run.exitCode).isEqualTo(0);
        // The prefix pins the two-space pretty-printed format and ensures nothing is printed
        // before the JSON.
        assertThat(run.stdout).startsWith("{\n  \"regelVerletzungen\"");
        JsonNode result = new ObjectMapper().readTree(run.stdout);
        List<String> messages = new ArrayList<>();
        result.get("regelVerletzungen").forEach(r -> messages.add(r.get("severity").asText() + ": " + r.get("message").asText()));
        // Exactly five violations are expected, and each of the five prefixes below must match one
        // of them.
        assertThat(messages).hasSize(5);
        assertThat(messages).anyMatch(m -> m.startsWith("error: Belegungskonflikt (Sperrtreppe), Freigabezeit[s]: 60, Ressource: \"R1\""))
                .anyMatch(m -> m.startsWith("error: Parkhaus capacity excess, Parkhaus: \"P1\", Capacity: 1"))
                .anyMatch(m -> m.startsWith("error: Verknüpfung verletzt (anschluss)"))
                .anyMatch(m -> m.startsWith("error: Zugfahrtabschnitt zu früh, fA: \"FA2\", FAB: \"F1#1\""))
                .anyMatch(m -> m.startsWith("error: Haltezeit zu kurz, fA: \"FA1\", FAB: \"F1#2\""));
        // The expected 7.0 equals the two detail values, 4.0 and 3.0, added together.
        assertThat(result.get("objectiveValue").floatValue()).isEqualTo(7.0f);
        assertThat(result.get("details").get("Verspaetungsminuten").asText()).isEqualTo("4.0");
        assertThat(result.get("details").get("Fahrwegpenalty").asText()).isEqualTo("3.0");
    }

    @Test
    public void missingProblemInstancePrintsTheUsageAndExits255() throws Exception {
        Run run = run("-solution", "examples/loesung.json");

        assertThat(run.exitCode).isEqualTo(255);
        assertThat(run.stdout).startsWith("usage: validation").contains("-problem_instance <file>");
        assertThat(run.stderr).contains("Missing required option: problem_instance");
    }

    private static Run run(String... args) throws Exception {
        // Reuses the test's own JVM and classpath so the child runs the compiled classes under
        // test.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                LoesungValidatorConsoleApp.class.getName()));
        command.addAll(Arrays.asList(args));
        // Files rather than pipes keep a full output buffer from stalling the child while the test
        // waits.
        File out = File.createTempFile("cli", ".out");
        File err = File.createTempFile("cli", ".err");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        assertThat(process.waitFor(120, TimeUnit.SECONDS)).as("validator finished").isTrue();
        Run run = new Run();
        run.exitCode = process.exitValue();
        // Read as UTF-8 because messages contain characters such as ü.
        run.stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        run.stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        out.delete();
        err.delete();
        return run;
    }

    private static class Run {
        int exitCode;
        String stdout;
        String stderr;
    }
}
