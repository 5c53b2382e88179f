/*
 * Exposes the configured features as JSON maps keyed by feature name, at the root path and at the
 * experimental and nextgen subpaths. Each endpoint builds a filter on classification and passes it
 * to doGet, which fetches the matching features from FeaturesService and indexes them by name.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.configuration.Feature;
import com.fennoza.server.configuration.Feature.Classification;
import com.fennoza.server.configuration.FeaturesService;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/")
public class FeaturesResource {

	private final FeaturesService featuresService;

	public FeaturesResource(@Context FeaturesService featuresService) {
		this.featuresService = featuresService;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("experimental")
	public Map<String, Feature> experimental() {
		// Keeps only features classified EXPERIMENTAL; every other classification is dropped.
		return doGet(f -> {		
			if (f.getClassification() == Classification.EXPERIMENTAL) {
				return true;
			} else {
				return false;
			}
		});
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("nextgen")
	public Map<String, Feature> nextGen() {
		return doGet(f -> {		
			if (f.getClassification() == Classification.NEXTGEN) {
				return true;
			} else {
				return false;
			}
		});
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Feature> getAll() {
		// Accepts every feature, so the map holds the full set.
		return doGet(f -> true);

	}

	/**
	 * Collectors.toMap throws IllegalStateException if two matching features share a name, so
	 * names must be unique among the results; no matches gives an empty map.
	 */
	private Map<String, Feature> doGet(Predicate<Feature> fn) {
		return featuresService.get(fn).stream().collect(Collectors.toMap(Feature::getName, Function.identity()));
	}
}
