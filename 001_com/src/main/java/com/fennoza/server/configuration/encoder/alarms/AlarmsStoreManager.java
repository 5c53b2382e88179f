/*
 * Stores alarm rules of one document type in the config database and keeps them in step with the
 * encoder and the CAMS side. Create and update first run the subclass's capacity and validation
 * hooks. They then save the rule as document content, with metadata holding the encoder, the
 * overall status, per-encoder and per-CAMS-rule statuses and a short reference. Finally they ask
 * the subclass to push rules to the encoder and to CAMS. Lookups by encoder and by id pass
 * documents through fixForLegacy. The subclass supplies every step that touches the encoder or
 * CAMS through the abstract hooks.
 */
package com.fennoza.server.configuration.encoder.alarms;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.fennoza.protocol.xml.data.AlarmRuleInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.beans.AlarmStatus;
import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AlarmsStoreManager<T extends StoredAlarm> {

    private final ConfigDbClient<T> configDbClient;
    /**
     * systemJwt is sent on every database call, while the caller's principal is passed only to
     * save, delete and metadata updates.
     */
    private final String systemJwt;
    private final String documentType;

    public AlarmsStoreManager(ConfigDbClient<T> configDbClient, String systemJwt, String documentType) {
        this.configDbClient = configDbClient;
        this.systemJwt = systemJwt;
        this.documentType = documentType;
    }

    /**
     * Passes a null session, so deleteAlarm removes the CAMS rules and the document but never
     * syncs the encoder.
     */
    public void deleteAlarmsNoSync(String encoderId, String principal) {
        deleteAlarms(encoderId, principal, null);
    }

    /**
     * Deletes one alarm at a time. A failure is only logged, and the loop goes on with the rest.
     */
    public void deleteAlarms(String encoderId, String principal, InternalControlSession internalControlSession) {
        List<T> ruleList = getAlarms(encoderId, principal);
        for (T r : ruleList) {
            if (!deleteAlarm(internalControlSession, encoderId, principal, r.getId())) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to delete alarm rule.");
            }
        }
    }

    /**
     * Each returned alarm gets the document version and the encoder_rule_id from metadata, or -200
     * when that key is missing, before prepForFrontend runs. A lookup error yields an empty list.
     */
    public List<T> getAlarms(String encoderId, String principal) {

        List<T> list = new LinkedList<>();
        // so far all iterations of alarm have the metadata encoders so we can use it to search on
        List<Document<T>> documents = retrieveAlarmDocuments(encoderId, principal);
        if (documents != null) {

            for (Document<T> d : documents) {
                T report = d.getDocumentContent();
                report.setVersion(d.getVersion());
                report.setEncoderId(d.getMetadata().optInt("encoder_rule_id", -200));
                report.prepForFrontend();
                list.add(report);
            }
        }
        return list;
    }
    
    public List<Document<T>> getAlarmDocuments(String encoderId, String principal) {
    	return retrieveAlarmDocuments(encoderId, principal);
    }

    /**
     * Asks the database for documents of this type grouped by encoder. On a database or transport
     * error it logs and returns an empty immutable map. These documents are not passed through
     * fixForLegacy.
     */
    public Map<String, List<Document<T>>> getAlarmDocumentsForEncoders() {
        Map<String, List<Document<T>>> docsForEncoders = Collections.emptyMap();

        try {
            docsForEncoders = configDbClient.getDocsForEncoders(documentType, systemJwt);
        } catch (DocumentException | ProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().error("Error retrieving documents ", e);
        }

        return docsForEncoders;
    }
    
    /**
     * Builds one status per document: the stored status, parsed from "unknown" when absent; the
     * encoder status from encoder_rule_status; and the CAMS status from all chunked
     * cams_rules_status entries merged together.
     */
    public List<AlarmStatus> getAlarmsStatus(String encoderId, String principal) {

        List<AlarmStatus> list = new LinkedList<>();
        // so far all iterations of alarm have the metadata encoders so we can use it to search on
        List<Document<T>> documents = retrieveAlarmDocuments(encoderId, principal);
        if (documents != null) {
            for (Document<T> d : documents) {
            		AlarmStatus status = new AlarmStatus();
            		status.setId(d.getDocumentInfo().getDocumentId());
            		status.setStatus(AlarmMetaRule.Status.parse(d.getMetadata().optString("status", "unknown")));
            		status.setEncoderStatus(getOverallStatus(d.getMetadata().optJSONObject("encoder_rule_status")));
            		status.setCamsStatus(getOverallStatus(buildCamsRuleStatus(d.getMetadata())));
            		status.setType(documentType);
                list.add(status);
            }
        }
        return list;
    }

	/**
	 * Reverses splitCamsRuleStatus by copying the rules from every metadata key that starts with
	 * cams_rules_status into one object. With no such keys the result is empty, which
	 * getOverallStatus reports as enabled.
	 */
	private JSONObject buildCamsRuleStatus(JSONObject metadata) {
		JSONObject camsStatus = new JSONObject();
		for (Iterator<String> i = metadata.keys(); i.hasNext() ; ) {
			String key = i.next();
			if (key.startsWith("cams_rules_status")) {
				JSONObject camsDocStatus = metadata.getJSONObject(key);
				for (Iterator<String> iter = camsDocStatus.keys(); iter.hasNext(); ) {
					String ruleId = iter.next();
					camsStatus.put(ruleId, camsDocStatus.get(ruleId));
				}
			}
		}
		return camsStatus;
	}

    /**
     * Returns empty when the document cannot be read, logging at info level. The version and
     * encoder_rule_id (default -200) are copied onto the content as in getAlarms, but
     * prepForFrontend is not called.
     */
    public Optional<T> getAlarm(String id) {
        DocumentInfo info = new DocumentInfo();
        info.setDocumentId(id);
        info.setType(documentType);
        T report = null;
        try {
            Document<T> document = configDbClient.findDocument(info, systemJwt);
            fixForLegacy(document);
            report = document.getDocumentContent();
            report.setEncoderId(document.getMetadata().optInt("encoder_rule_id", -200));
            report.setVersion(document.getVersion());
        } catch (DocumentException e) {
            Slf4jLoggerManager.getSystemLogger().info("failed to retrieve scheduled action document", e);
        }
        return Optional.ofNullable(report);
    }

    public void updateAlarm(InternalControlSession internalControlSession, String encoderId, String principal,
                            EncoderCapabilities capabilities, T alarm) throws ScheduleActionsStoreException, AlarmConfigurationException {

        // The alarm's own stored copy is left out, so an update is checked against the other
        // alarms plus the new version and does not count itself twice.
        assertCapacity(
                getAlarms(encoderId, principal)
                        .stream()
                        .filter(a -> a.getId().equals(alarm.getId()) ? false : true)
                        .collect(Collectors.toList()),
                alarm,
                capabilities);
        validateForCams(alarm);
        validateForEncoder(alarm);

        // All checks run before anything changes. The old CAMS rules are then removed before the
        // document is overwritten.
        deleteRulesFromCams(principal, alarm.getId() );

        generateNotificationIds(alarm);

        updateAlarmDatabase(encoderId, principal, alarm );

        // Encoder sync comes before CAMS sync. An exception from syncRulesWithCams reaches the
        // caller after the document is already saved.
        syncRulesWithEncoder(internalControlSession, encoderId, principal);
        syncRulesWithCams(encoderId, principal, alarm.getId());
    }

    public boolean deleteAlarm(InternalControlSession internalControlSession, String encoderId, String principal, String alarmId) {
        // CAMS deletion comes first. If it fails, false is returned and the document and encoder
        // are left untouched.
        if (!deleteRulesFromCams(principal, alarmId)) {
            Slf4jLoggerManager.getSystemLogger().info("failed to delete cams rules for {}", alarmId);
            return false;
        }
        DocumentInfo info = new DocumentInfo();
        info.setDocumentId(alarmId.toString());
        info.setType(documentType);
        configDbClient.delete(info, principal, systemJwt);

        if (internalControlSession != null) {
            try {
                // implementations may throw this exception without declaring it
                if (false) {
                    throw (AlarmConfigurationException) null;
                }
                syncRulesWithEncoder(internalControlSession, encoderId, principal);
            } catch (AlarmConfigurationException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to delete rule from encoder.", e);
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    void updateAlarmMetaData(String alarmId, String principal, Map<String, Object> metaData) {
        DocumentInfo info = new DocumentInfo();
        info.setDocumentId(alarmId);
        info.setType(documentType);
        Document<T> document = configDbClient.findDocument(info, systemJwt);
        JSONObject metaDataFromDoc = document.getMetadata();

        for (Map.Entry<String, Object> entry: metaData.entrySet()) {
            if (entry.getKey().equals("cams_rules_status")) {
                if (entry.getValue() instanceof Map) {
                    splitCamsRuleStatus((Map <String, Object>) entry.getValue()).entrySet().forEach(
                            e1 -> metaDataFromDoc.put(e1.getKey(), e1.getValue()));
                }
            } else {
                metaDataFromDoc.put(entry.getKey(), entry.getValue());
            }
        }

        configDbClient.updateMetaData(info, metaDataFromDoc, principal, systemJwt);
    }

    private void updateAlarmDatabase(String encoderId, String principal, T alarm) {

        Document<T> document = new Document<>();
        DocumentInfo info = new DocumentInfo();
        info.setDocumentId(alarm.getId() );
        info.setType(documentType);
        document.setDocumentInfo(info);
        // The incoming alarm's version is sent with the document, whereas createAlarm clears it.
        document.setVersion(alarm.getVersion());
        
        // A disabled alarm stays disabled in both the encoder and CAMS status maps. Any other
        // status sets them to pending.
        AlarmMetaRule.Status docStatus = ( alarm.getStatus() == AlarmMetaRule.Status.STATUS_DISABLED )
                ? AlarmMetaRule.Status.STATUS_DISABLED : AlarmMetaRule.Status.STATUS_PENDING;
        document.setMetadata(
                buildMetadata(
                        encoderId,
                        alarm.getStatus().getStatus(),
                        Collections.singletonMap(
                                encoderId,
                                docStatus.getStatus()
                        ),
                        buildCamsStatusMap(docStatus.getStatus(), alarm),  
                        calcShortRef(alarm.getId())
                        
                )
        );
        document.setDocumentContent(alarm);
        configDbClient.save(document, principal, systemJwt);
    }

    /**
     * Gives the first six hex digits of the SHA-1 of the id, so the same id always gives the same
     * value. It is stored as cams_ref_id.
     */
    public static String calcShortRef(String id) {
        return DigestUtils.sha1Hex(id).substring(0, 6);
    }

    public void createAlarm(InternalControlSession internalControlSession, String encoderId, EncoderCapabilities capabilities, String principal, T alarm) throws ScheduleActionsStoreException, AlarmConfigurationException {

        // A new alarm is checked against all existing alarms of the encoder.
        assertCapacity(getAlarms(encoderId, principal), alarm , capabilities );
        validateForCams(alarm);
        validateForEncoder(alarm);
        generateNotificationIds(alarm);

        Document<T> document = new Document<>();
        DocumentInfo info = new DocumentInfo();
        info.setDocumentId(alarm.getId() );
        info.setType(documentType);
        document.setDocumentInfo(info);
        // rule is enabled by default
        if (alarm.getStatus() == null || Objects.equals(alarm.getStatus(), AlarmMetaRule.Status.STATUS_UNKNOWN)) {
            alarm.setStatus(AlarmMetaRule.Status.STATUS_ENABLED);
        }
        // Unlike updateAlarm, the encoder status always starts as pending, even for a disabled
        // alarm. The CAMS statuses become disabled or pending.
        document.setMetadata(
                buildMetadata(
                        encoderId,
                        alarm.getStatus().getStatus(),
                        Collections.singletonMap(
                                encoderId,
                                AlarmMetaRule.Status.STATUS_PENDING.getStatus()
                        ),
                        buildCamsStatusMap((alarm.getStatus() == AlarmMetaRule.Status.STATUS_DISABLED
                                ? AlarmMetaRule.Status.STATUS_DISABLED
                                : AlarmMetaRule.Status.STATUS_PENDING).getStatus(), alarm),
                        calcShortRef(alarm.getId())

                )
        );
        // The version is cleared, so no version from the incoming alarm is sent with the save.
        document.setVersion(null);
        document.setDocumentContent(alarm);
        configDbClient.save(document, principal, systemJwt);

        syncRulesWithEncoder(internalControlSession, encoderId, principal);
        syncRulesWithCams(encoderId, principal, alarm.getId());
    }

    /**
     * Null gives unknown, and any entry not exactly "enabled" gives failed. Otherwise, including
     * an empty object, the result is enabled. For example, {"a":"enabled","b":"pending"} gives
     * failed.
     */
    private AlarmMetaRule.Status getOverallStatus(JSONObject statuses) {
        if (statuses == null)
            return AlarmMetaRule.Status.STATUS_UNKNOWN;
        for (Iterator<String> i = statuses.keys(); i.hasNext(); ) {
            String status = statuses.optString(i.next());
            if (!"enabled".equals(status))
                return AlarmMetaRule.Status.STATUS_FAILED;
        }
        return AlarmMetaRule.Status.STATUS_ENABLED;
    }

    /**
     * Finds documents whose encoders metadata holds this encoder and passes each through
     * fixForLegacy. A database or transport error is logged and an empty list is returned.
     */
    private List<Document<T>> retrieveAlarmDocuments(String encoderId, String principal) {
        List<Document<T>> documents = Collections.emptyList();
        try {
            JSONObject metaData = new JSONObject();
            JSONArray encoders = new JSONArray();
            encoders.put(encoderId);
            metaData.put("encoders", encoders);
            documents = configDbClient.listConfigUsingMetadata(documentType, metaData, systemJwt);

            documents.forEach(this::fixForLegacy);

        } catch (DocumentException | ProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().error("Error retrieving documents encoder: {} with principal: {}", encoderId, principal, e);
        }
        return documents;
    }

    private JSONObject buildMetadata(String encoderId,
                                     String status,
                                     Map<String, String> encoderRuleStatus,
                                     Map<String, Object> camsRuleStatus,
                                     String camsRefId) {
        JSONObject metaData = new JSONObject();
        JSONArray encoders = new JSONArray();
        encoders.put(encoderId);
        metaData.put("encoders", encoders);
        metaData.put("status", status);
        splitCamsRuleStatus(camsRuleStatus).entrySet().forEach(e -> metaData.put(e.getKey(), e.getValue()));
        // org.json wraps the map as a JSONObject, which getAlarmsStatus later reads back with
        // optJSONObject.
        metaData.put("encoder_rule_status", encoderRuleStatus);
        // store the cams ref id
        metaData.put("cams_ref_id", camsRefId);
        return metaData;
    }

    // splits the cams rule statuses into metadata entries of at most 8 rules each
    private Map<String, Map<String, Object>> splitCamsRuleStatus(Map<String, Object> camsRuleStatus) {

        Map<String, Map<String, Object>> status = new HashMap<>();

        int count = 0;
        Map<String, Object> multiStatus = null;
        for (Map.Entry<String, Object> e : camsRuleStatus.entrySet()) {
            // A new chunk starts at every eighth entry, keyed cams_rules_status, then
            // cams_rules_status1, cams_rules_status2 and so on. Ten rules give eight under the
            // first key and two under cams_rules_status1, and which rules land where follows
            // HashMap iteration order. An empty map yields no keys at all.
            if (multiStatus == null || count % 8 == 0) {
                multiStatus = new HashMap<>();
                String statusKey = status.size() == 0
                        ? "cams_rules_status"
                        : "cams_rules_status" + status.size();
                status.put(statusKey, multiStatus);
            }
            multiStatus.put(e.getKey(), e.getValue());
            ++count;
        }

        return status;
    }

    protected abstract List<AlarmRuleInfo> getAlarmRuleInfos(String encoderId, String principal);

    /**
     * Returning false makes deleteAlarm keep the document and skip the encoder sync.
     */
    public abstract boolean deleteRulesFromCams(String principal, String alarmId);

    public abstract boolean syncRulesWithEncoder(InternalControlSession internalControlSession,
                                                 String encoderId,
                                                 String principal);

    protected abstract List<CamsRule> getCamsRules(String encoderId, String principal) throws AlarmConfigurationException;
    
    public abstract boolean syncRulesWithCams(String encoderId,
                                              String principal,
                                              String alarmId) throws AlarmConfigurationException;
    /**
     * Called with the encoder's other alarms and the candidate. Throwing rejects the alarm before
     * anything is stored or synced.
     */
    protected abstract void assertCapacity(List<T> existingReports, T report, EncoderCapabilities capabilities) throws ScheduleActionsStoreException, AlarmConfigurationException;

    /**
     * Receives the status text chosen by create or update and returns the rule-to-status map that
     * buildMetadata splits into chunks.
     */
    protected abstract Map<String, Object> buildCamsStatusMap(String status, T alarm);

    /**
     * Applied to documents read by id or by encoder before their content is used.
     */
    protected abstract void fixForLegacy(Document<T> document);

    protected abstract void validateForCams(T alarm) throws AlarmConfigurationException;

    protected abstract void validateForEncoder(T alarm) throws AlarmConfigurationException;

    /**
     * Runs after validation and before the alarm is saved, in both create and update.
     */
    protected abstract void generateNotificationIds(T alarm);
}
