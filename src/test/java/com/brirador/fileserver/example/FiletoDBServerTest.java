/*
 * Starts the file-to-database example server on a free port against an in-memory H2 database and
 * uploads one random payload over a raw socket. It then reads STREAM_INS through a second
 * connection to check that exactly one row holds the id, the file name and the same bytes.
 */
package com.brirador.fileserver.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirador.fileserver.TransferTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class FiletoDBServerTest {

	@Test
	void anUploadStreamBecomesOneStreamInsRow(@TempDir Path dir) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
		// server's connection and this one see the same STREAM_INS table.
		String url = "jdbc:h2:mem:stream;DB_CLOSE_DELAY=-1";
		int port = TransferTest.freePort();
		ServerBootstrap server = GalraTorExample.dbServer("127.0.0.1", port, dir.toString(), url);
		try (Connection conn = DriverManager.getConnection(url)) {
			// The 70000 random bytes are read back into memory so the stored DATA column can be
			// compared byte for byte.
			byte[] payload = Files.readAllBytes(TransferTest.randomFile(dir, "db.bin", 70000).toPath());
			// The declared fileLength is set to the real payload length.
			String header = "<root><metaHeader><id>TEST01</id><action>PUT</action><fileName>db.bin</fileName>"
					+ "<fileLength>" + payload.length + "</fileLength></metaHeader></root>";
			// The server closes the connection once the row is in.
			TransferTest.sendAndAwaitClose(port, header, payload);

			ResultSet rs = conn.createStatement().executeQuery("SELECT IF_ID, FILE_NAME, DATA FROM STREAM_INS");
			assertTrue(rs.next());
			assertEquals("TEST01", rs.getString("IF_ID"));
			assertEquals("db.bin", rs.getString("FILE_NAME"));
			assertArrayEquals(payload, rs.getBytes("DATA"));
			// A second row would mean the upload was inserted more than once.
			assertFalse(rs.next());
		} finally {
			// Releasing the server's resources in finally frees its threads even when an assertion
			// above fails.
			server.releaseExternalResources();
		}
	}
}
