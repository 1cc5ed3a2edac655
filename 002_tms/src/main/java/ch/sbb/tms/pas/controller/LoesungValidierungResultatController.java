/*
 * Exposes the HTTP side of Loesung validation: storing an uploaded Verkehrsplan in the Hazelcast
 * store, validating an uploaded Loesung against a stored plan, and reading stored validation
 * results back. Uploads depend on order, since a Loesung can only be validated once a plan with
 * the hash it names is in the store. The listings wrap each result as a HATEOAS resource whose
 * self link points at the lookup by Loesung hash.
 */
package ch.sbb.tms.pas.controller;

import ch.sbb.tms.mico.logging.RequestIdPropagator;
import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;
import ch.sbb.tms.pas.service.LoesungValidierung;
import ch.sbb.tms.pas.store.HazelcastStore;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class LoesungValidierungResultatController {

	private static final Logger log = LoggerFactory.getLogger(LoesungValidierungResultatController.class);

	@Autowired
	private HazelcastStore store;

	@Autowired
	private LoesungValidierung validator;

	@Autowired
	private ObjectMapper mapper;

	/**
	 * Used only by the listing by UUID, which hands it the queried UUID before reading the store.
	 */
	@Autowired
	private RequestIdPropagator idPropagator;

	/**
	 * Upload Loesung-JSON
	 */
	@PostMapping(value = "/validateFile")
	public LoesungValidierungResultat doLoesungValidationFile(@RequestParam("loesung") MultipartFile inputFile) throws IOException, InterruptedException {
		Loesung loesung = mapper.readerFor(Loesung.class).readValue(inputFile.getInputStream());
		log.info("Got Loesung-File to validate. Filename: \"{}\", LoesungsHash: \"{}\", VerkehrsplanHash: \"{}\"",
				inputFile.getOriginalFilename(), 
				loesung == null ? "loesung is null" : loesung.getHash(), 
				loesung == null ? "loesung is null" : loesung.getVerkehrsplanHash());

		// A Verkehrsplan stored earlier, for example through /uploadVerkehrsplanFile, must match
		// the Loesung's Verkehrsplan hash, or the request (also one without a Loesung) ends with
		// HTTP 404.
		Verkehrsplan vp = store.getVerkehrsplanByHash(loesung == null ? null : loesung.getVerkehrsplanHash()).orElseThrow(ResourceNotFoundException::new);
		LoesungValidierungInput input = LoesungValidierungInput.builder().loesung(loesung).verkehrsplan(vp).parameters(vp.getParameters()).build();
		// The left element of the validator's pair is the validation result; the critical path
		// graph on the right is dropped here.
		return validator.validateAndGenerateCriticalPath(input).getLeft();
	}
	
	/**
	 * Upload Verkehrsplan-JSON
	 */
	@PostMapping(value = "/uploadVerkehrsplanFile")
	public void doVerkehrsplanUpload(@RequestParam("verkehrsplan") MultipartFile  inputFile) throws IOException, InterruptedException {
		// Parsed the same way as a Loesung; a null result is still logged and then rejected below.
		Verkehrsplan vp = mapper.readerFor(Verkehrsplan.class).readValue(inputFile.getInputStream());
		log.info("Got Verkehrsplan-File to save. Filename: \"{}\", VerkehrsplanHash: \"{}\"",
				inputFile.getOriginalFilename(),
				vp == null ? "verkehrsplan is null" : vp.getHash());

		// A Verkehrsplan without a hash, or none at all, could never be looked up by a Loesung. It
		// is answered with HTTP 400 instead of being stored.
		if (vp != null && vp.getHash() != null) {
			store.putVerkehrsplan(vp);
		} else {
			throw new NoVerkehrsplanHashException();
		}
	}

	@RequestMapping(value = "/loesungValidierungResultate", method = RequestMethod.GET)
	public Resources<Resource<LoesungValidierungResultat>> getAllLoesungValidierungResultate() {
		// Each self link is built by recording a call to getLoesungValidierungResultatByHash on a
		// proxy, so it resolves to /loesungValidierungResultat/{hash} with that result's Loesung
		// hash. With no stored results, the listing is empty.
		Iterable<Resource<LoesungValidierungResultat>> ret = store.getAllLoesungValidierungResultate().stream()
				.map(m -> new Resource<>(m, ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(LoesungValidierungResultatController.class)
						.getLoesungValidierungResultatByHash(m.getLoesungHash())).withSelfRel()))
				.collect(Collectors.toList());

		return new Resources<>(ret);
	}
	
	/**
	 * Shares its Java name with the unfiltered listing but is a separate overload, mapped to a
	 * path that carries a UUID.
	 */
	@RequestMapping(value = "/loesungValidierungResultate/{uuid}", method = RequestMethod.GET)
	public Resources<Resource<LoesungValidierungResultat>> getAllLoesungValidierungResultate(@PathVariable String uuid) {
		// UUID.fromString throws IllegalArgumentException for text that is not a UUID, so a bad
		// path value fails before anything is propagated or read.
		idPropagator.propagate(UUID.fromString(uuid));
		// The links are built as in the unfiltered listing, so they point at the hash lookup, not
		// back at this UUID path.
		Iterable<Resource<LoesungValidierungResultat>> ret = store.getLoesungValidierungResultatByUUID(UUID.fromString(uuid)).stream()
				.map(m -> new Resource<>(m, ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(LoesungValidierungResultatController.class)
						.getLoesungValidierungResultatByHash(m.getLoesungHash())).withSelfRel()))
				.collect(Collectors.toList());

		return new Resources<>(ret);
	}

	@RequestMapping(value = "/loesungValidierungResultat/{hash}", method = RequestMethod.GET)
	public LoesungValidierungResultat getLoesungValidierungResultatByHash(@PathVariable Integer hash) {
		// An unknown hash ends in HTTP 404; a path value that is not an integer is rejected by
		// Spring's type conversion before this method runs.
		return store.getLoesungValidierungResultatByHash(hash).orElseThrow(ResourceNotFoundException::new);
	}

}
