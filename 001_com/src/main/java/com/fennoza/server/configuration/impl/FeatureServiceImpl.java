/*
 * Reports which Feature constants are switched on, using each feature's classification and one
 * server-wide experimental flag read through ServerSettingDAO. Release features are always on,
 * experimental and next-gen features follow the flag, and the unknown constant is dropped from
 * every result. Each query that needs the flag reads it from the DAO afresh, so the only state
 * kept is the injected DAO.
 */
package com.fennoza.server.configuration.impl;

import com.fennoza.server.configuration.Feature;
import com.fennoza.server.configuration.FeaturesService;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Context;

public class FeatureServiceImpl implements FeaturesService
{
    private ServerSettingDAO serverSettingDAO;

    public FeatureServiceImpl(@Context ServerSettingDAO serverSettingDAO)
    {
        this.serverSettingDAO = serverSettingDAO;
    }

    @Override
    public Map<String, String> getFeaturesStatus(boolean includePrivateFeatures)
    {
        // The flag is read once per call, so every feature in the map is judged against the same
        // setting and the database is hit once rather than once per feature.
        boolean experimentalFeaturesEnabled = experimentalFeaturesEnabled();
        Map<String, String> statusMap = new HashMap<>();

        for (Feature feature : Feature.values())
        {
            // filter out unknown features
            if (feature.equals(Feature.unknown))
                continue;

            boolean featureEnabled = isEnabled(feature, experimentalFeaturesEnabled);
            if (featureEnabled || includePrivateFeatures)
            {
                // Enabled features map to their lower-cased classification and the others map to
                // "off". For example, an EXPERIMENTAL feature with the flag false appears, as
                // "off", only when includePrivateFeatures is true.
                statusMap.put(feature.name(), featureEnabled ? feature.getClassification().name().toLowerCase() : "off");
            }
        }
        return statusMap;
    }

    @Override
    public Set<Feature> get(Predicate<Feature> featurePredicate)
    {
        return Stream.of(Feature.values())
                .filter(featurePredicate.and(feature -> !feature.equals(Feature.unknown)))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isEnabled(Feature feature)
    {
        return isEnabled(feature, experimentalFeaturesEnabled());
    }

    public boolean experimentalFeaturesEnabled()
    {
        boolean flag = false;

        try
        {
            flag = serverSettingDAO.getExperimentalFeaturesEnabled();
        }
        catch (SQLException e)
        {
            // A failed read is logged and treated as disabled, so experimental and next-gen
            // features report off instead of the call failing.
            Slf4jLoggerManager.getSystemLogger().warn("Failed to read experimental features enable from server settings.", e);
        }

        return flag;
    }

    public boolean isEnabled(Feature feature, boolean experimentalFeaturesEnabled)
    {
        switch (feature.getClassification())
        {
            case EXPERIMENTAL:
            case NEXTGEN:
                return experimentalFeaturesEnabled;
            case RELEASE:
                return true;
            // Any classification other than the three above counts as disabled.
            default:
                return false;
        }
    }
}
