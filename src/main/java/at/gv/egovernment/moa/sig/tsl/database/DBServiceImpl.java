/*
 * Stores TSL pointers and TSL service certificates in one SQLite file through JDBC, over a single
 * connection held for the object's lifetime. The constructor creates both tables before any other
 * call. Every write goes through execute, which binds positional parameters with prepare and wraps
 * SQL errors in TslDatabaseException. Dates are kept as epoch milliseconds and extensions as XML
 * text, and addTSLResults turns rows back into TSLResultRow objects for one check time.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.database.dao.OtherTSLPointer;
import at.gv.egovernment.moa.sig.tsl.database.dao.TSLCertificate;
import at.gv.egovernment.moa.sig.tsl.engine.TslEngine;
import at.gv.egovernment.moa.sig.tsl.engine.data.*;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult.TSLResultRow;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.gen.ExtensionsListType;

import java.io.*;
import java.sql.*;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.*;

public class DBServiceImpl implements IDBService {

	private final Connection conn;

	public DBServiceImpl(File dbFile) throws TslDatabaseException {
		try {
			// The SQLite driver opens the database at this file path and creates the file when it
			// is absent.
			conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not open database " + dbFile, e);
		}
		// Both tables must exist before the first query; a creation error surfaces as
		// TslDatabaseException from the constructor.
		execute(OtherTSLPointer.CREATE);
		execute(TSLCertificate.CREATE);
	}

	@Override
	public void cleanUPTSLPointers() throws TslDatabaseException {
		execute(OtherTSLPointer.CLEAN_UP);
	}

	@Override
	public boolean addTSLPointer(PointerToNationalTsl pointer) throws TslDatabaseException {
		// A pointer whose URL is already stored is left as it is, with its verified and processed
		// flags untouched, and the method returns false.
		try (PreparedStatement ps = prepare(OtherTSLPointer.SELECT_BY_DOWNLOADURL, pointer.getUrl())) {
			if (ps.executeQuery().next())
				return false;
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not read TSL pointers", e);
		}
		// New pointers start with verified and processed both 0.
		execute(OtherTSLPointer.INSERT, pointer.getUrl(), pointer.tslType(), pointer.mimeType(),
				pointer.getCountryCode(), pointer.getUrl(), 0, 0);
		return true;
	}

	@Override
	public void setTSLPointerStatus(String tslURL, boolean verified, boolean processed) throws TslDatabaseException {
		// Flags are stored as 1 or 0, and getTSLPointers reads only 1 back as true.
		execute(OtherTSLPointer.UPDATE, verified ? 1 : 0, processed ? 1 : 0, tslURL);
	}

	@Override
	public List<TSLProcessingResultElement> getTSLPointers() throws TslDatabaseException {
		List<TSLProcessingResultElement> result = new ArrayList<TSLProcessingResultElement>();
		try (PreparedStatement ps = prepare(OtherTSLPointer.SELECT_ALL); ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				result.add(new TSLProcessingResultElement(rs.getString("territory"), rs.getString("tslLocationURL"),
						rs.getInt("verified") == 1, rs.getInt("processed") == 1));
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not read TSL pointers", e);
		}
		return result;
	}

	@Override
	public void removeTSLCertificates(String tslURL) throws TslDatabaseException {
		execute(TSLCertificate.DELETE_BY_TSLURL, tslURL);
	}

	@Override
	public void addTSLCertificate(TSLEvaluationResult entry) throws TslDatabaseException {
		// Each result row becomes one table row, written by its own statement.
		for (TSLResultRow row : entry.getTslResults()) {
			StringWriter extensions = null;
			try {
				// Extensions are wrapped as a ServiceInformationExtensions element so
				// addTSLResults can unmarshal the text back as ExtensionsListType; with no
				// extensions the column stays NULL.
				if (row.getTspExtensions() != null)
					TslEngine.JAXB_CONTEXT.createMarshaller().marshal(new JAXBElement<ExtensionsListType>(new QName(
							"http://uri.etsi.org/02231/v2#", "ServiceInformationExtensions"), ExtensionsListType.class,
							row.getTspExtensions()), extensions = new StringWriter());
			} catch (JAXBException e) {
				throw new TslDatabaseException("Can not store TSL certificate", e);
			}
			// Values follow the order of TSLCertificate.COLS, which fixes the placeholder order in
			// TSLCertificate.INSERT.
			execute(TSLCertificate.INSERT, row.getTerritory(), row.getTslURL(), millis(row.getTspStartDate()),
					millis(row.getTspEndDate()), row.getTspStatus(), row.getTspStatusType(),
					extensions == null ? null : extensions.toString(), row.getCertHash(), row.getCertSKI(),
					row.getCertSubjectName(), row.getCertSubjectNameHash(), millis(row.getCertNotBefore()),
					millis(row.getCertNotAfter()));
		}
	}

	@Override
	public void addTSLResults(TSLEvaluationResult result, TSLCertificate.COLS column, String value) throws TslDatabaseException {
		// The check time is bound twice, once for the start bound and once for the end bound: with
		// checkAt 1000, a row from 500 to 1000 is skipped and a row from 1000 with no end is
		// found.
		long checkAt = result.getCheckAt().getTime();
		// The column name comes from the enum; only its value is bound as a parameter.
		try (PreparedStatement ps = column == null ? prepare(TSLCertificate.SELECT_BY_CHECKTIME, checkAt, checkAt)
				: prepare(TSLCertificate.SELECT_BY_CHECKTIME + " AND " + column.name() + "=?", checkAt, checkAt, value)) {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Rows are appended to the result passed in, so repeated calls accumulate.
				TSLResultRow row = result.new TSLResultRow();
				row.setTerritory(rs.getString("territory"));
				row.setTslURL(rs.getString("tslURL"));
				row.setTspStartDate(date(rs, "tspStartDate"));
				row.setTspEndDate(date(rs, "tspEndDate"));
				row.setTspStatus(rs.getString("tspStatus"));
				row.setTspStatusType(rs.getString("tspStatusType"));
				if (rs.getString("tspExtensions") != null)
					row.setTspExtensions(TslEngine.JAXB_CONTEXT.createUnmarshaller().unmarshal(new StreamSource(
							new StringReader(rs.getString("tspExtensions"))), ExtensionsListType.class).getValue());
				row.setCertHash(rs.getString("certHash"));
				row.setCertSKI(rs.getString("certSKI"));
				row.setCertSubjectName(rs.getString("certSubjectName"));
				row.setCertSubjectNameHash(rs.getString("certSubjectNameHash"));
				row.setCertNotBefore(date(rs, "certNotBefore"));
				row.setCertNotAfter(date(rs, "certNotAfter"));
				result.addTslResult(row);
			}
		} catch (SQLException | JAXBException e) {
			throw new TslDatabaseException("Can not read TSL certificates", e);
		}
	}

	@Override
	public void cleanUPCertificatesWhichNotOnTSLAnyMore() throws TslDatabaseException {
		execute(TSLCertificate.CLEAN_UP);
	}

	/**
	 * JDBC parameters are 1-based, hence i + 1; the caller owns and closes the statement.
	 */
	private PreparedStatement prepare(String query, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(query);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	private void execute(String query, Object... values) throws TslDatabaseException {
		try (PreparedStatement ps = prepare(query, values)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new TslDatabaseException("Database query failed: " + query, e);
		}
	}

	/**
	 * Boxed so that a missing date binds as SQL NULL.
	 */
	private static Long millis(Date date) {
		return date == null ? null : date.getTime();
	}

	private static Date date(ResultSet rs, String column) throws SQLException {
		// getLong gives 0 for NULL, so wasNull tells a missing date apart from the epoch itself.
		long value = rs.getLong(column);
		return rs.wasNull() ? null : new Date(value);
	}
}
