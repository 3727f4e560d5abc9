package com.brirador.fileserver.event;

import com.brirador.fileserver.comm.MetaInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.sql.BLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams one received file into a temporary BLOB and inserts it as a single STREAM_INS row when
 * reception ends, then frees the blob and closes the statement and connection. They are held in
 * fields, so one instance handles one file at a time.
 */
public class SimpleDBEvent extends IFiletoDBEvent {
	private Logger log = LoggerFactory.getLogger(SimpleDBEvent.class);
	int filesize = 0;
	
	PreparedStatement ps ;
	Connection conn;
	OutputStream outputStream;
	BLOB blob;
	
	@Override
	public void fileReceivStart(MetaInfo meta) {
		log.info("File Receive Start : " + meta);
		try {
			conn = ds.getConnection();
			ps = conn.prepareStatement("INSERT INTO STREAM_INS ( IF_ID, IF_SEQ, FILE_NAME, DATA ) VALUES ( ? , ?,  ?,  ? )");
			// The blob and its stream must exist before the first readCallback, which writes
			// straight into outputStream.
			blob = BLOB.createTemporary(conn, false, 10);
			outputStream = blob.setBinaryStream(0L);			
		} catch (SQLException e) {
			e.printStackTrace();
			// Without the blob stream nothing can be stored, so the reception fails here.
			release();
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void fileReceiveEnd(MetaInfo meta,String file) {
		log.info("File Receive Done : " + meta);
		log.debug("total size = " + filesize); 
		try {
			// The stream is closed before the blob is bound, so every written byte is in the blob
			// when the row is inserted.
			outputStream.close();
			Format format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			String todayStr = format.format(new Date());
			
			ps.setString(1, "TEST01");
			// IF_SEQ is the minute reception ended, formatted as yyyyMMddHHmm (12 characters).
			ps.setString(2, todayStr);
			ps.setString(3, file);
			ps.setBlob(4, blob);

			int x = ps.executeUpdate(); 
			log.debug("처리  결과 " + x); 
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		
		
	}

	@Override
	public void fileSendStart(MetaInfo meta) {
	}

	@Override
	public void fileSendEnd(MetaInfo meta) {
	}

	@Override
	public synchronized void readCallback(byte[] buff) {
		// This is only a running total for the end-of-receive debug log.
		filesize += buff.length;
		try {
			outputStream.write(buff);
		} catch (IOException e) {
			e.printStackTrace();
			// A lost chunk ends the reception, so no truncated row is inserted.
			release();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Frees the temporary blob, then closes the statement and the connection. A failure here is
	 * only printed.
	 */
	private void release() {
		try {
			if (blob != null) blob.free();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
