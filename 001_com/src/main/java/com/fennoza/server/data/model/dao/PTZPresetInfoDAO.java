package com.fennoza.server.data.model.dao;

import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.server.data.model.generated.app.QPtzpresetinfo;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the stored PTZ preset names for each encoder camera input in step with the names reported
 * by the encoder.
 */
public class PTZPresetInfoDAO extends QueryDSLDB {
    protected QPtzpresetinfo ptzpresetinfo = QPtzpresetinfo.ptzpresetinfo;

    /**
     * With a single pool, reads and writes both go through writePool.
     */
    public PTZPresetInfoDAO(DatabaseConnectionPool writePool, DBDialect dialect, Metrics metrics) {
        this(writePool, writePool, dialect, metrics);
    }

    public PTZPresetInfoDAO(DatabaseConnectionPool readPool, DatabaseConnectionPool writePool, DBDialect dialect, Metrics metrics) {
        super(readPool, writePool, dialect, metrics);
        setSchema(SCHEMA_APP);
    }

    protected void updateName(UUID encoderId, int cameraInputId, int preset, String name) {
        doTransaction(factory -> factory.update(ptzpresetinfo)
                    .set(ptzpresetinfo.name, name)
                    .where(ptzpresetinfo.encoderId.eq(encoderId)
                            .and(ptzpresetinfo.cameraId.eq(cameraInputId))
                            .and(ptzpresetinfo.preset.eq(preset)))
                    .execute());
    }

    protected void delete(UUID encoderId, int cameraInputId, int preset) {
        doTransaction(factory -> factory.delete(ptzpresetinfo)
                    .where(ptzpresetinfo.encoderId.eq(encoderId)
                            .and(ptzpresetinfo.cameraId.eq(cameraInputId))
                            .and(ptzpresetinfo.preset.eq(preset)))
                    .execute());
    }

    public void deleteByEncoder(UUID encoderId) {
        doTransaction(factory -> factory.delete(ptzpresetinfo)
                                .where(ptzpresetinfo.encoderId.eq(encoderId))
                                .execute());
    }

    protected void insert(UUID encoderId, int cameraInputId, int preset, String name) {
        doTransaction(factory -> factory.insert(ptzpresetinfo)
                    .set(ptzpresetinfo.encoderId, encoderId)
                    .set(ptzpresetinfo.cameraId, cameraInputId)
                    .set(ptzpresetinfo.preset, preset)
                    .set(ptzpresetinfo.name, name)
                    .execute());
    }

    /**
     * Reconciles the stored presets of one camera input with data.getPresets() and returns how
     * many rows were updated, deleted or inserted; unchanged names are not counted. For example,
     * stored {1:"Door", 2:"Gate"} against received {1:"Door", 2:"", 3:"Yard"} deletes 2, inserts 3
     * and returns 2.
     */
    public int insertPresets(CameraPresetData data) {
        int rowsUpdated = 0;
        //Start with a map of all of the names we received from the encoder.
        //As we match rows from the database, we will remove the records
        // from this map. This will leave us with the records we need to
        // insert at the end.
        Map<Integer, String> presetsToAdd = new HashMap<>(data.getPresets());
        //Get all the rows for the encoder camera.
        UUID encoderId = data.getEncoderId();
        // Nothing is read or written, and 0 is returned, unless an encoder id is given and the
        // input id is not negative; -1 would make the helper load every camera input of the
        // encoder.
        int cameraInputId = data.getCameraInputId();
        if (encoderId != null && cameraInputId >= 0) {
            List<Map<Expression<?>, ?>> dbData = getPresetsHelper(encoderId, cameraInputId);
            for (Map<Expression<?>, ?> row : dbData) {
                String name;
                // A preset stored in the database but absent from the received map is left
                // untouched.
                int preset = (Integer) row.get(ptzpresetinfo.preset);
                String dbName = (String) row.get(ptzpresetinfo.name);
                //Update the name if we have a new name for this
                // preset.
                if (presetsToAdd.containsKey(preset)) {
                    // A null or empty received name for a stored preset deletes that row, so the
                    // encoder can clear a preset by reporting it without a name.
                    if ((name = presetsToAdd.get(preset)) != null
                                             && name.equals(dbName)) {
                        //Names are the same, nothing to do.
                    } else if ((name = presetsToAdd.get(preset)) != null && name.length() != 0) {
                        //The names were different so update the
                        // record with
                        //the new name.
                        updateName(data.getEncoderId(), data.getCameraInputId(), preset, presetsToAdd.get(preset));
                        rowsUpdated++;
                    } else {
                        //The new name is null or empty, so remove
                        // the record from the DB.
                        delete(data.getEncoderId(), data.getCameraInputId(), preset);
                        rowsUpdated++;
                    }
                    //At this point we have matched a record from the encoder to
                    // a DB record. No matter what the outcome, remove this
                    // record from the list of records to add.
                    presetsToAdd.remove(preset);
                }
            }
            //So now all rows that we need to add are in presetsToAdd.
            for (int preset : presetsToAdd.keySet()) {
                // Only presets with no stored row remain here; a null or empty name for one of
                // them is logged and skipped, not inserted.
                String name;
                if ((name = presetsToAdd.get(preset)) != null && name.length() != 0) {
                    insert(encoderId, cameraInputId, preset, name);
                    rowsUpdated++;
                } else {
                    //If we ever find ourselves here we could probably do
                    //something better e.g. send a message somewhere that says
                    // 'hey we don't know this preset, we got it from the
                    // encoder, but it seems to not have a name'.
                    Slf4jLoggerManager.getSystemLogger().warn("Got a preset with a " + (name == null ? "null" : "zero length")
                            + " name, ignoring.");
                }
            }
        }

        return rowsUpdated;
    }

    /**
     * A null encoderId returns every row in the table, and cameraInputId -1 returns every camera
     * input of that encoder.
     */
    private List<Map<Expression<?>, ?>> getPresetsHelper(UUID encoderId, int cameraInputId) {
        List<Map<Expression<?>, ?>> dbData;
        if (encoderId != null) {
            //-1 selects all camera inputs of the encoder
            if (cameraInputId != -1) {
                dbData = doTransaction(factory -> factory.select(Projections.map(
                        ptzpresetinfo.encoderId,
                        ptzpresetinfo.cameraId,
                        ptzpresetinfo.preset,
                        ptzpresetinfo.name))


                                .from(ptzpresetinfo)
                                .where(ptzpresetinfo.encoderId.eq(encoderId)
                                        .and(ptzpresetinfo.cameraId.eq(cameraInputId)))
                                .fetch());
            } else {
                dbData = doTransaction(factory -> factory.select(Projections.map(
                        ptzpresetinfo.encoderId,
                        ptzpresetinfo.cameraId,
                        ptzpresetinfo.preset,
                        ptzpresetinfo.name))
                                .from(ptzpresetinfo)
                                .where(ptzpresetinfo.encoderId.eq(encoderId))
                                .fetch());
            }
        } else {
            dbData = doTransaction(factory -> factory.select(Projections.map(
                    ptzpresetinfo.encoderId,
                    ptzpresetinfo.cameraId,
                    ptzpresetinfo.preset,
                    ptzpresetinfo.name))
                    .from(ptzpresetinfo)
                    .fetch());
        }
        return dbData;
    }

    public List<CameraPresetData> getPresets(UUID encoderId, int cameraInputId) {
        return getQueryCameraPresetData(getPresetsHelper(encoderId, cameraInputId));
    }

    /**
     * Groups the rows into one CameraPresetData per encoder and camera input, keyed on the text
     * "<encoderId>QQ<cameraInputId>", for example "<uuid>QQ2". The list comes from a HashMap, so
     * its order is not defined.
     */
    private List<CameraPresetData> getQueryCameraPresetData(List<Map<Expression<?>, ?>> dbData) {
        Map<String, CameraPresetData> cpdMap = new HashMap<>();
        for (Map<Expression<?>, ?> row : dbData) {
            UUID encoderId = (UUID) row.get(ptzpresetinfo.encoderId);
            int cameraInputId = (Integer) row.get(ptzpresetinfo.cameraId);
            int presetId = (Integer) row.get(ptzpresetinfo.preset);
            String presetName = (String) row.get(ptzpresetinfo.name);

            CameraPresetData cpd = cpdMap.get(encoderId + "QQ" + cameraInputId);
            if (cpd == null) {
                cpd = new CameraPresetData(encoderId, cameraInputId);
                cpdMap.put(encoderId + "QQ" + cameraInputId, cpd);
            }
            cpd.addPreset(presetId, presetName);
        }
        return new ArrayList<>(cpdMap.values());
    }
}
