/*
 * Groups name, build and version data, nested encryption, encoder and user summaries, alerts and
 * feature flags in public fields that Jackson writes straight to JSON.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fennoza.server.webservices.rest.model.encoder.EncodersInfo;
import com.fennoza.server.webservices.rest.model.user.UsersInfo;

/**
 * Server part of GET /server/status. Fields left null are not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerStatusInfo
{
    public String name;
    public String build;
    public String version;
    public String uuid;
    public String release_qualifier;
    public String release_date;
    public EncryptionInfo encryption;
    public EncodersInfo encoders;
    public UsersInfo users;
    public Object[] alerts;
    public String databaseType;
    public Boolean cluster_enabled;
    /**
     * These two are primitive booleans, so they are never null and are always written, as false
     * when unset, unlike cluster_enabled.
     */
    public boolean mail_enabled;
    public boolean sms_enabled;
    public String local_server_id;
    public String local_database_id;
}
