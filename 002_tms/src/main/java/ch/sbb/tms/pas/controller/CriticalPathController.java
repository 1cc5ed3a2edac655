/*
 * Accepts an uploaded Loesung JSON file over HTTP and returns the critical path graph computed for
 * it. The file is parsed with the shared ObjectMapper, and the Verkehrsplan it refers to is
 * fetched from the Hazelcast store by hash. The Loesung, the plan and the plan's own parameters
 * then go to the validation service, whose result pair carries the graph on its right side.
 */
package ch.sbb.tms.pas.controller;

import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.CriticalPathGraph;
import ch.sbb.tms.pas.service.LoesungValidierung;
import ch.sbb.tms.pas.store.HazelcastStore;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class CriticalPathController {

	private static final Logger log = LoggerFactory.getLogger(CriticalPathController.class);

	@Autowired
	private HazelcastStore store;

	@Autowired
	private LoesungValidierung validator;

	@Autowired
	private ObjectMapper mapper;


    /**
     * Upload Loesung-JSON
     */
    @PostMapping(value = "/generateCriticalPathFromFile")
    public CriticalPathGraph doLoesungValidationFile(@RequestParam("loesung") MultipartFile inputFile) throws IOException, InterruptedException {
        // Malformed JSON surfaces as an IOException from Jackson, before anything is logged or
        // looked up.
        Loesung loesung = mapper.readerFor(Loesung.class).readValue(inputFile.getInputStream());
        log.info("Got Loesung-File to generate Critical Path. Filename: \"{}\", LoesungsHash: \"{}\", VerkehrsplanHash: \"{}\"",
                inputFile.getOriginalFilename(),
                loesung == null ? "loesung is null" : loesung.getHash(),
                loesung == null ? "loesung is null" : loesung.getVerkehrsplanHash());

        // A Verkehrsplan must already be stored under the hash this Loesung refers to. If none is
        // found, or there is no Loesung, the request ends with HTTP 404.
        Verkehrsplan vp = store.getVerkehrsplanByHash(loesung == null ? null : loesung.getVerkehrsplanHash()).orElseThrow(ResourceNotFoundException::new);
        // The parameters come from the stored Verkehrsplan and not from the request, so a Loesung
        // is checked against the settings of the plan it names.
        LoesungValidierungInput input = LoesungValidierungInput.builder()
                .loesung(loesung)
                .verkehrsplan(vp)
                .parameters(vp.getParameters())
                .build();
        // Only the right element of the pair, the graph, is returned; the /validateFile endpoint
        // makes the same call and keeps the left element instead.
        return validator.validateAndGenerateCriticalPath(input).getRight();
    }

}
