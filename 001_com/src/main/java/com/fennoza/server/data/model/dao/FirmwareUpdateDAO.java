/*
 * Keeps one firmware-upload progress record per encoder name in the app schema. updateStateChange
 * upserts a state change by looking up the id and then inserting or updating. findStateForEncoder
 * rebuilds a FirmwareStateEvent from the stored row, updateLastBlockRequested records block
 * progress, and deleteEntry clears the encoder's record. Every public method is synchronized on
 * the DAO instance, so an upsert's select and insert cannot interleave with another call on the
 * same instance.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QFirmwareupload;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.firmware.persist.FirmwareStateEvent;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQueryFactory;

import java.sql.Timestamp;

public class FirmwareUpdateDAO extends QueryDSLDB {

	QFirmwareupload firmwareupload = QFirmwareupload.firmwareupload;

	public FirmwareUpdateDAO(DatabaseConnectionPool pool, DBDialect dialect, Metrics metrics) {
		super(pool, dialect, metrics);
		setSchema(QueryDSLDB.SCHEMA_APP);
	}

	/**
	 * fetchFirst uses the first matching row, and no row gives null. A loaded event always gets
	 * terminal state false, because that flag is not stored.
	 */
	public synchronized FirmwareStateEvent findStateForEncoder(String encoderName) {
		return doTransaction(factory -> {
			FirmwareStateEvent fUpdate = null;

			Tuple tuple = factory.select(
				firmwareupload.currentState,
				firmwareupload.previousState,
				firmwareupload.encoderName,
				firmwareupload.firmwareName,
				firmwareupload.lastBlockRequested,
				firmwareupload.maxUploadRate,
				firmwareupload.error
			).from(firmwareupload).where(firmwareupload.encoderName.eq(encoderName)).fetchFirst();

			if (tuple != null) {
				// The event receives this DAO as its constructor argument.
				fUpdate = new FirmwareStateEvent(this);
				fUpdate.setCurrentState(tuple.get(firmwareupload.currentState));
				fUpdate.setPreviousState(tuple.get(firmwareupload.previousState));
				fUpdate.setEncoderName(tuple.get(firmwareupload.encoderName));
				fUpdate.setFirmwareName(tuple.get(firmwareupload.firmwareName));
				fUpdate.setLastBlockRequested(tuple.get(firmwareupload.lastBlockRequested));
				fUpdate.setMaxUploadRate(tuple.get(firmwareupload.maxUploadRate));
				fUpdate.setError(tuple.get(firmwareupload.error));

				fUpdate.setTerminalState(false);
			}

			return fUpdate;
		});
	}

	public synchronized void deleteEntry(String encoderName) {
		doTransaction(factory -> factory.delete(firmwareupload)
				.where(firmwareupload.encoderName.eq(encoderName))
				.execute());
	}

	public synchronized void updateStateChange(FirmwareStateEvent fStateChange) {
		doTransaction( factory -> {
			// Lookup and write share one transaction. A missing id means a first-time insert,
			// otherwise the existing row is updated in place.
			Long id = getFirmwareUploadId(factory, fStateChange.getEncoderName());
			if (id == null) {
				insertFirmwareRecord(factory, fStateChange);
			} else {
				updateFirmwareRecord(factory, fStateChange, id);
			}
			return true;
		});
	}

	private void insertFirmwareRecord(SQLQueryFactory factory, FirmwareStateEvent fStateChange) {
		// Only the insert sets firmwareName, maxUploadRate and createDatetime. The two timestamps
		// come from separate clock reads and can differ by a millisecond.
		factory.insert(firmwareupload)
			.set(firmwareupload.encoderName, fStateChange.getEncoderName())
			.set(firmwareupload.firmwareName, fStateChange.getFirmwareName())
			.set(firmwareupload.currentState, fStateChange.getCurrentState())
			.set(firmwareupload.previousState, fStateChange.getPreviousState())
			.set(firmwareupload.lastBlockRequested, fStateChange.getLastBlockRequested())
			.set(firmwareupload.maxUploadRate, fStateChange.getMaxUploadRate())
			.set(firmwareupload.error, fStateChange.getError())
			.set(firmwareupload.createDatetime, new Timestamp(System.currentTimeMillis()))
			.set(firmwareupload.updateDatetime, new Timestamp(System.currentTimeMillis()))
			.execute();
	}

	private Long getFirmwareUploadId(SQLQueryFactory factory, String encoderName) {
		return factory.select(firmwareupload.id)
			.from(firmwareupload)
			.where(firmwareupload.encoderName.eq(encoderName))
			.fetchFirst();
	}

	private void updateFirmwareRecord(SQLQueryFactory factory, FirmwareStateEvent fStateChange,  Long id) {
		// Leaves encoderName, firmwareName, maxUploadRate and createDatetime as first inserted.
		factory.update(firmwareupload)
			.set(firmwareupload.currentState, fStateChange.getCurrentState())
			.set(firmwareupload.previousState, fStateChange.getPreviousState())
			.set(firmwareupload.lastBlockRequested, fStateChange.getLastBlockRequested())
			.set(firmwareupload.updateDatetime, new Timestamp(System.currentTimeMillis()))
			.set(firmwareupload.error, fStateChange.getError())
			.where(firmwareupload.id.eq(id))
			.execute();
	}

	public synchronized void updateLastBlockRequested(FirmwareStateEvent update) {
		// Matches by encoder name, so every row for that encoder is updated. When none exists
		// nothing changes and no row is created.
		doTransaction( factory ->
			factory.update(firmwareupload)
			.set(firmwareupload.lastBlockRequested, update.getLastBlockRequested())
				.set(firmwareupload.updateDatetime, new Timestamp(System.currentTimeMillis()))
				.where(firmwareupload.encoderName.eq(update.getEncoderName()))
			.execute()
		);
	}
}
