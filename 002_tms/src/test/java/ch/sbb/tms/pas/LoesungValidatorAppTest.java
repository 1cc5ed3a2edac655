/*
 * Drives the service's HTTP endpoints on a running instance. Files are posted as multipart uploads
 * through upload(), and some results are put straight into the Hazelcast store and read back over
 * REST. JSON answers are parsed with the shared mapper. Tests that validate a Loesung upload the
 * example Verkehrsplan first, because the Loesung is resolved through its verkehrsplanHash and an
 * unknown hash is answered with 404. The application and store are shared with the other service
 * tests, so lookups search for the hashes a test put in itself.
 */
package ch.sbb.tms.pas;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;
import ch.sbb.tms.pas.store.HazelcastStore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The HTTP jobs of the running service.
 */
public class LoesungValidatorAppTest extends RunningServiceTest {

    /**
     * Captures console output so requestsAreLoggedAtInfo can search it for the request log lines.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private HazelcastStore store;

    @Test
    public void uploadedVerkehrsplanIsStoredUnderItsHash() throws Exception {
        // The hash is set explicitly, so the stored Verkehrsplan can be looked up under 4101; its
        // label Beispiel comes from the example file.
        ObjectNode vp = example("verkehrsplan").put("hash", 4101);
        assertThat(upload("/uploadVerkehrsplanFile", "verkehrsplan", vp).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(store.getVerkehrsplanByHash(4101)).hasValueSatisfying(v -> assertThat(v.getLabel()).isEqualTo("Beispiel"));

        // The same document without a hash is refused with 400 instead of being stored.
        vp.remove("hash");
        assertThat(upload("/uploadVerkehrsplanFile", "verkehrsplan", vp).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    public void validateFileAnswersWithTheViolationsAndTheObjectiveValue() throws Exception {
        upload("/uploadVerkehrsplanFile", "verkehrsplan", example("verkehrsplan"));
        ResponseEntity<String> response = upload("/validateFile", "loesung", example("loesung"));

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        JsonNode result = mapper.readTree(response.getBody());
        // 2001 is the hash in examples/loesung.json, and 7.0 is the same objective value
        // LoesungValidierungTest finds for the example input.
        assertThat(result.get("loesungHash").asInt()).isEqualTo(2001);
        assertThat(messages(result)).hasSize(5).anyMatch(m -> m.startsWith("Belegungskonflikt (Sperrtreppe)"));
        assertThat(result.get("objectiveValue").floatValue()).isEqualTo(7.0f);

        // 4999 names no uploaded Verkehrsplan, so validation answers 404.
        ObjectNode unknownVerkehrsplan = example("loesung").put("verkehrsplanHash", 4999);
        assertThat(upload("/validateFile", "loesung", unknownVerkehrsplan).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    public void criticalPathIsTheGraphOfTheLoesung() throws Exception {
        upload("/uploadVerkehrsplanFile", "verkehrsplan", example("verkehrsplan"));
        ResponseEntity<String> response = upload("/generateCriticalPathFromFile", "loesung", example("loesung"));

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        JsonNode graph = mapper.readTree(response.getBody());
        // These counts match the graph LoesungValidierungTest builds directly: six
        // Zugfahrtabschnitt edges between eight events, the one anschluss Verknuepfung and the R2
        // resource transition.
        assertThat(graph.get("zugfahrtabschnittEdges")).hasSize(6);
        assertThat(graph.get("verknuepfungEdges")).hasSize(1);
        assertThat(graph.get("verknuepfungen").get(0).get("typ").asText()).isEqualTo("anschluss");
        assertThat(graph.get("transitionEdges").get(0).get("event").asText()).startsWith("resourceTransition-R2");
        assertThat(graph.get("zugfahrtabschnittEvents")).hasSize(8);

        ObjectNode unknownVerkehrsplan = example("loesung").put("verkehrsplanHash", 4999);
        assertThat(upload("/generateCriticalPathFromFile", "loesung", unknownVerkehrsplan).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    public void storedResultsAreListedWithASelfLinkToEachResult() throws Exception {
        // Put directly into the store, so the listing is tested without a validation run.
        store.putLoesungValidierungResultat(LoesungValidierungResultat.builder().loesungHash(4201).requestUuid(UUID.randomUUID()).build());

        JsonNode list = mapper.readTree(rest.getForObject("/loesungValidierungResultate", String.class));
        JsonNode stored = null;
        // The listing may hold results of other tests in the shared store, so the entry is
        // searched by its hash instead of being taken by position.
        for (JsonNode result : list.at("/_embedded/loesungValidierungResultatList")) {
            if (result.get("loesungHash").asInt() == 4201) {
                stored = result;
            }
        }
        assertThat(stored).isNotNull();
        String self = stored.at("/_links/self/href").asText();
        // The self link carries the context path /loesung-validator and ends with the hash as its
        // last path segment.
        assertThat(self).endsWith("/loesung-validator/loesungValidierungResultat/4201");

        // The href is followed exactly as given, which shows that the link resolves to the same
        // result.
        ResponseEntity<String> one = rest.getForEntity(self, String.class);
        assertThat(one.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(mapper.readTree(one.getBody()).get("loesungHash").asInt()).isEqualTo(4201);
        // A hash with no stored result is answered with 404.
        assertThat(rest.getForEntity("/loesungValidierungResultat/4999", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    public void resultsOfOneRequestAreFoundByItsUuidWhichIsLoggedAsRequestId() throws Exception {
        UUID requestUuid = UUID.randomUUID();
        // Two results with different request UUIDs, so filtering by UUID must leave out 4302.
        store.putLoesungValidierungResultat(LoesungValidierungResultat.builder().loesungHash(4301).requestUuid(requestUuid).build());
        store.putLoesungValidierungResultat(LoesungValidierungResultat.builder().loesungHash(4302).requestUuid(UUID.randomUUID()).build());

        mockMvc.perform(get("/loesungValidierungResultate/" + requestUuid))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$._embedded.loesungValidierungResultatList[*].loesungHash").value(4301));
        // MockMvc handles the request on the test thread. The MDC entry the request left there
        // therefore shows that the UUID from the path is logged as requestId.
        assertThat(MDC.get("requestId")).isEqualTo(requestUuid.toString());
    }

    @Test
    public void rootRedirectsToTheSwaggerUiWhichDocumentsTheEndpoints() throws Exception {
        // The 302 answer itself is checked, so the redirect is not followed; its target includes
        // the context path.
        ResponseEntity<String> root = rest.getForEntity("/", String.class);
        assertThat(root.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(root.getHeaders().getLocation().getPath()).isEqualTo("/loesung-validator/swagger-ui.html");

        assertThat(rest.getForObject("/swagger-ui.html", String.class)).contains("swagger-ui");
        // The Swagger 2 document must list every endpoint this class exercises.
        JsonNode apiDocs = mapper.readTree(rest.getForObject("/v2/api-docs", String.class));
        assertThat(apiDocs.get("paths").fieldNames()).contains("/uploadVerkehrsplanFile", "/validateFile",
                "/generateCriticalPathFromFile", "/loesungValidierungResultate", "/loesungValidierungResultat/{hash}");
    }

    @Test
    public void healthIsOpenAndUpWithHazelcastLogbackAndRabbitConsumer() throws Exception {
        JsonNode health = mapper.readTree(rest.getForObject("/actuator/health", String.class));

        assertThat(health.get("status").asText()).isEqualTo("UP");
        JsonNode details = health.get("details");
        // Each health indicator is keyed by its fully qualified class name and checked on its own.
        assertThat(details.at("/ch.sbb.tms.mico.config.FluxHazelcastInstance/status").asText()).isEqualTo("UP");
        assertThat(details.at("/ch.sbb.tms.mico.logging.Logback/status").asText()).isEqualTo("UP");
        assertThat(details.at("/ch.sbb.tms.mico.messaging.RabbitConsumer/status").asText()).isEqualTo("UP");
    }

    @Test
    public void crossOriginPreflightIsAnswered() {
        // A preflight request: OPTIONS with an Origin and the method to be allowed, as a browser
        // sends before a cross-origin POST.
        HttpHeaders headers = new HttpHeaders();
        headers.setOrigin("http://planning.example");
        headers.setAccessControlRequestMethod(HttpMethod.POST);
        ResponseEntity<String> preflight = rest.exchange("/validateFile", HttpMethod.OPTIONS, new HttpEntity<>(headers), String.class);

        assertThat(preflight.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Either a wildcard or the echoed origin counts as allowed.
        assertThat(preflight.getHeaders().getAccessControlAllowOrigin()).isIn("*", "http://planning.example");
        assertThat(preflight.getHeaders().getAccessControlAllowMethods()).contains(HttpMethod.POST);
    }

    @Test
    public void requestsAreLoggedAtInfo() {
        // The query string shows that the full URI is logged, context path and parameters
        // included.
        rest.getForObject("/loesungValidierungResultate?page=1", String.class);
        assertThat(output.toString()).contains("INFO", "Before request [uri=/loesung-validator/loesungValidierungResultate?page=1]",
                "After request [uri=/loesung-validator/loesungValidierungResultate?page=1]");
    }

    /**
     * Posts json as a multipart file part named after part, with filename part.json.
     * ByteArrayResource has no filename of its own, and without one the part would not be sent as
     * a file.
     */
    private ResponseEntity<String> upload(String path, String part, JsonNode json) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add(part, new ByteArrayResource(mapper.writeValueAsBytes(json)) {
            @Override
            public String getFilename() {
                return part + ".json";
            }
        });
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Collects the message of every violation, errors and warnings alike, in the order of the
     * answer.
     */
    private static List<String> messages(JsonNode result) {
        List<String> messages = new ArrayList<>();
        result.get("regelVerletzungen").forEach(r -> messages.add(r.get("message").asText()));
        return messages;
    }
}
