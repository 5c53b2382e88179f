/*
 * Declares the storage operations for encoder configurations: add, list by type with or without a
 * scope, fetch one by id (optionally in a given state) or by name, type and scope, update and
 * remove. Every operation reports store failures as EncoderConfigurationRepoException.
 */
package com.fennoza.server.configuration.encoder.central;

import com.fennoza.server.configuration.encoder.central.beans.EncoderConfiguration;
import com.fennoza.server.controller.PrincipalChangeNotifier;

import java.util.List;
import java.util.UUID;

public interface EncoderConfigurationRepo {
    <T extends EncoderConfiguration> T addConfiguration(EncoderConfiguration<T> configuration) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> List<T> getConfigurations(Class<T> c,
                                                               EncoderConfigurationType type) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> List<T> getConfigurations(Class<T> c,
                                                               EncoderConfigurationType type,
                                                               UUID scope) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> T getConfiguration(UUID id, Class<T> c) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> T getConfiguration(UUID id, Class<T> c, String state) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> T getConfiguration(String name,
                                                        String type,
                                                        UUID scope,
                                                        Class<T> c) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> void update(T configuration) throws EncoderConfigurationRepoException;

    <T extends EncoderConfiguration> void RemoveConfiguration(T configuration) throws EncoderConfigurationRepoException;

    /**
     * Adds a listener. In EncoderConfigurationRepoImpl, it is called after each successful add,
     * update and remove.
     */
    void register(PrincipalChangeNotifier notifier);

    /**
     * Drops a listener previously passed to register.
     */
    void deregister(PrincipalChangeNotifier notifier);
}
