/*
 * Contract for reporting feature status, selecting features with a predicate and checking a single
 * feature.
 */
package com.fennoza.server.configuration;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public interface FeaturesService {

  Map<String, String> getFeaturesStatus(boolean includeExperimental);

  Set<Feature> get(Predicate<Feature> classificationFilter);

  boolean isEnabled(Feature feature);

}
