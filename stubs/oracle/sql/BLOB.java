/*
 * Stand-in for the Oracle driver's oracle.sql.BLOB, which needs an Oracle server. It offers only
 * the members SimpleDBEvent calls and keeps the bytes in the connection's own driver Blob
 * (Connection.createBlob()), so the file-to-database server runs on any JDBC database, H2 here.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class BLOB implements Blob {
	private final Blob storage;

	private BLOB(Blob storage) {
		this.storage = storage;
	}

	/** cache and duration are Oracle session settings with no meaning here. */
	public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
		return new BLOB(conn.createBlob());
	}

	/** pos counts from 0 here, so 0L writes from the start; JDBC counts from 1. */
	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		return storage.setBinaryStream(pos + 1);
	}

	@Override
	public long length() throws SQLException {
		return storage.length();
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		return storage.getBytes(pos, length);
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return storage.getBinaryStream();
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		return storage.getBinaryStream(pos, length);
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		return storage.position(pattern, start);
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		return storage.position(pattern, start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return storage.setBytes(pos, bytes);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		return storage.setBytes(pos, bytes, offset, len);
	}

	@Override
	public void truncate(long len) throws SQLException {
		storage.truncate(len);
	}

	@Override
	public void free() throws SQLException {
		storage.free();
	}
}
