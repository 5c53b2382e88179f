/*
 * Turns LogInfo records into CSV text or ASCII bytes, one record per entry and one field per
 * column definition. The constructor checks the definitions once (at least one, and names on all
 * or none), so later methods can read only the first definition's name to decide whether a header
 * row exists. Every output method builds an Excel-style format with all fields quoted and nulls
 * written as empty, fills a StringBuilder through a CSVPrinter, and logs any IOException before
 * rethrowing it as a RuntimeException. getCsvHeader and getCsvContent produce the header and the
 * rows separately, while toCsv produces both together.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.utils.logger.LogInfo;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.StringUtils;

public class LogInfoCsvExporter {
	/**
	 * Shared with subclasses; the order of this array fixes the field order of every record and of
	 * the header.
	 */
	protected final LogInfoColumnDefinition[] m_columnDefinitions;

	/**
	 * Formats a Long epoch-millisecond value as a UTC date and time, e.g. 0 gives "01/01/1970
	 * 00:00:00 UTC"; a null value gives an empty list, so that record gets no field for the column
	 * at all.
	 */
	public static CsvFieldFormatter BASIC_TIMESTAMP_FORMATTER = new CsvFieldFormatter() {
		private SimpleDateFormat m_dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");

		{
			this.m_dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// Synchronized because this one SimpleDateFormat instance is shared by all callers and
		// SimpleDateFormat is not thread-safe; a value that is not a Long makes the cast throw
		// ClassCastException.
		@Override
		public final synchronized List<String> formatColumn(Object value) {
			Long timestamp = (Long) value;
			if (timestamp != null) {
				Date date = new Date(timestamp.longValue());
				return Collections.singletonList(this.m_dateTimeFormat.format(date));
			}
			return Collections.emptyList();
		}
	};

	/**
	 * Throws IllegalArgumentException for a null or empty array, or when only some of the
	 * definitions have non-blank names.
	 */
	public LogInfoCsvExporter(LogInfoColumnDefinition... columnDefinitions) {
		this.m_columnDefinitions = columnDefinitions;
		validateColumnDefinitions();
	}

	private void validateColumnDefinitions() {
		// Must run first, because allOrNoHeaders reads the array's length and would fail with a
		// NullPointerException on a null array.
		hasAtLeastOneColumnDefinition();
		allOrNoHeaders();
	}

	/**
	 * Counts the non-blank names and requires the count to be zero or equal the array length, so headers are
	 * either all present or all absent.
	 */
	private void allOrNoHeaders() {
		int i = 0;
		LogInfoColumnDefinition[] definitions;
		int j = (definitions = this.m_columnDefinitions).length;
		for (int k = 0; k < j; k++) {
			LogInfoColumnDefinition definition = definitions[k];
			if (!StringUtils.isBlank(definition.m_outputColumnName))
				i++;
		}
		// For example, three definitions of which two are named give i = 2, which is neither 0 nor
		// 3, so construction fails.
		if (i != 0 && this.m_columnDefinitions.length != i) {
			throw new IllegalArgumentException(
					"either we have headers for all definitions or we have no headers at all;");
		}
	}

	private void hasAtLeastOneColumnDefinition() {
		if ((this.m_columnDefinitions == null) || (this.m_columnDefinitions.length == 0)) {
			throw new IllegalArgumentException("At least 1 column must be defined");
		}
	}

	private boolean hasHeaders() {
		// Checking only the first definition is enough because the constructor guarantees that
		// names are present on all definitions or on none.
		if (!StringUtils.isBlank(this.m_columnDefinitions[0].m_outputColumnName)) {
			return true;
		}
		return false;
	}

	public String getMimeType() {
		// Becomes "text/csv; charset=US-ASCII; headers=present" when the definitions carry names.
		String mimeType = "text/csv; charset=US-ASCII";
		if (hasHeaders()) {
			mimeType = mimeType + "; headers=present";
		}
		return mimeType;
	}

	/**
	 * Returns just the header line, e.g. definitions named Time and User give
	 * "\"Time\",\"User\"\r\n", since every field is quoted and EXCEL ends records with CRLF;
	 * without names nothing is printed and the result is the empty string.
	 */
	public <T extends LogInfo> String getCsvHeader() {
		try {
			CSVFormat format = CSVFormat.EXCEL;

			if (hasHeaders()) {
				String[] headers = new String[this.m_columnDefinitions.length];
				for (int i = 0; i < headers.length; i++) {
					headers[i] = this.m_columnDefinitions[i].m_outputColumnName;
				}
				format = format.withHeader(headers);
			}
			CSVFormat quotedFormat = format.withQuoteMode(QuoteMode.ALL).withNullString("");
			StringBuilder builder = new StringBuilder();
			// the printer writes the header record as soon as it is created
			new CSVPrinter(builder, quotedFormat);
			return builder.toString();
		} catch (IOException e) {
			Slf4jLoggerManager.getSystemLogger().error("IOException while creating csv file", e);
			// The IOException is only logged; the thrown RuntimeException carries the message but
			// not the cause.
			throw new RuntimeException("IOException while creating csv file");
		}
	}

	/**
	 * Builds one record and writes no header. Each column reads info.getParameter with the
	 * definition's key; a formatter's list is spliced in, so one definition can add zero, one or
	 * several fields, while a column without a formatter adds exactly one field ("" for null).
	 */
	public <T extends LogInfo> String getCsvContent(T info) {
		try {

			CSVFormat format = CSVFormat.EXCEL;
			format = format.withQuoteMode(QuoteMode.ALL).withNullString("");
			StringBuilder builder = new StringBuilder("");
			CSVPrinter printer = new CSVPrinter(builder, format);

			List<String> values = new ArrayList<String>(this.m_columnDefinitions.length);
			for (int k = 0; k < this.m_columnDefinitions.length; k++) {
				LogInfoColumnDefinition definition = this.m_columnDefinitions[k];
				Object value = info.getParameter(definition.m_logInfoKey);
				if (definition.m_formatter != null) {
					values.addAll(definition.m_formatter.formatColumn(value));
				} else {
					values.add(value == null ? "" : String.valueOf(value));
				}
			}
			printer.printRecord(values);
			return builder.toString();
		} catch (IOException e) {
			Slf4jLoggerManager.getSystemLogger().error("IOException while creating csv file", e);
			throw new RuntimeException("IOException while creating csv file");
		}
	}

	/**
	 * Applies the same per-column mapping as the single-entry overload to each entry in list
	 * order; no header is written, and an empty list returns the empty string.
	 */
	public <T extends LogInfo> String getCsvContent(List<T> infos) {
		try {
			CSVFormat format = CSVFormat.EXCEL;

			format = format.withQuoteMode(QuoteMode.ALL).withNullString("");
			StringBuilder builder = new StringBuilder("");
			CSVPrinter printer = new CSVPrinter(builder, format);

			for (LogInfo info : infos) {
				final List<String> values = new ArrayList<String>(this.m_columnDefinitions.length);
				for (int k = 0; k < this.m_columnDefinitions.length; k++) {
					LogInfoColumnDefinition definition = this.m_columnDefinitions[k];
					Object value = info.getParameter(definition.m_logInfoKey);
					if (definition.m_formatter != null) {
						values.addAll(definition.m_formatter.formatColumn(value));
					} else {
						values.add(value == null ? "" : String.valueOf(value));
					}
				}
				printer.printRecord(values);
			}
			return builder.toString();
		} catch (IOException e) {
			Slf4jLoggerManager.getSystemLogger().error("IOException while creating csv file", e);
			throw new RuntimeException("IOException while creating csv file");
		}
	}
	
	/**
	 * Writes the header (when the definitions are named) followed by all records, then encodes the
	 * text as US-ASCII, so any character outside ASCII becomes '?' in the bytes.
	 */
	public <T extends LogInfo> byte[] toCsv(List<T> infos) {
		try {
			CSVFormat format = CSVFormat.EXCEL;
			String[] headers;

			if (hasHeaders()) {
				headers = new String[this.m_columnDefinitions.length];
				for (int i = 0; i < headers.length; i++) {
					headers[i] = this.m_columnDefinitions[i].m_outputColumnName;
				}
				format = format.withHeader(headers);
			}
			format = format.withQuoteMode(QuoteMode.ALL).withNullString("");
			StringBuilder builder = new StringBuilder("");
			CSVPrinter printer = new CSVPrinter(builder, format);

			for (LogInfo info : infos) {
				final List<String> values = new ArrayList<String>(this.m_columnDefinitions.length);
				for (int k = 0; k < this.m_columnDefinitions.length; k++) {
					LogInfoColumnDefinition definition = this.m_columnDefinitions[k];
					Object value = info.getParameter(definition.m_logInfoKey);
					if (definition.m_formatter != null) {
						values.addAll(definition.m_formatter.formatColumn(value));
					} else {
						values.add(value == null ? "" : String.valueOf(value));
					}
				}
				printer.printRecord(values);
			}

			return builder.toString().getBytes(StandardCharsets.US_ASCII);
		} catch (IOException e) {
			Slf4jLoggerManager.getSystemLogger().error("IOException while creating csv file", e);
			throw new RuntimeException("IOException while creating csv file");
		}
	}

	/**
	 * Turns one raw parameter value into the list of field strings written for that column;
	 * returning an empty list drops the field from the record.
	 */
	public interface CsvFieldFormatter {
		List<String> formatColumn(Object value);
	}

	/**
	 * Immutable pair of a column name and its rendered value.
	 */
	public static class LogEntry {

		public final String column;
		public final String value;

		public LogEntry(String column, String value) {
			this.column = column;
			this.value = value;
		}
	}

	/**
	 * Links an output column name to the LogInfo key it reads and to an optional formatter; a null
	 * or blank name means no header text, and a null formatter means the value is written with
	 * String.valueOf.
	 */
	public static class LogInfoColumnDefinition {

		protected String m_outputColumnName;
		protected Object m_logInfoKey;
		CsvFieldFormatter m_formatter;

		public LogInfoColumnDefinition(String outputColumnName, Object logInfoKey, CsvFieldFormatter formatter) {
			if (logInfoKey == null)
				throw new IllegalArgumentException("logInfoKey cannot be null");
			this.m_outputColumnName = outputColumnName;
			this.m_logInfoKey = logInfoKey;
			this.m_formatter = formatter;
		}

		public LogInfoColumnDefinition(String outputColumnName, Object logInfoKey) {
			this(outputColumnName, logInfoKey, null);
		}
	}
}
