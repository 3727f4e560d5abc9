/*
 * Runs a GalraTor server behind a HexDumpProxy, then uploads and downloads one random file through
 * the proxy port, checking the bytes on both sides. It also checks that the proxy logs the traffic
 * as a hex dump and that stopping it ends its I/O threads. A log4j appender on the root logger
 * captures the dump. The set of threads taken before start lets the final loop tell new threads
 * from old ones.
 */
package com.brirador.fileserver.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirador.fileserver.GalraTor;
import com.brirador.fileserver.TransferTest;
import com.brirador.fileserver.client.IndigoFileTransferAPI;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class HexDumpProxyTest {

	@Test
	void uploadAndDownloadThroughTheProxyArriveIntactAndAreDumped(@TempDir Path dir) throws Exception {
		int serverPort = TransferTest.freePort();
		int proxyPort = TransferTest.freePort();
		GalraTor server = new GalraTor("127.0.0.1", serverPort, dir.resolve("server").toString());
		HexDumpProxy proxy = new HexDumpProxy("127.0.0.1", proxyPort, "127.0.0.1", serverPort);
		// Threads alive at this point are skipped in the final check, so only threads started
		// afterwards are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		server.start();
		proxy.start();
		try {
			File source = TransferTest.randomFile(dir, "proxied.bin", 40000);
			byte[] bytes = Files.readAllBytes(source.toPath());
			IndigoFileTransferAPI api = new IndigoFileTransferAPI("127.0.0.1", proxyPort);
			api.setRepository(dir.resolve("client").toString());

			api.simpleFilePut("doc1", source.getPath());
			// The server stores a PUT in its repository under a folder named after the id.
			assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("server/doc1/proxied.bin")));
			api.simpleFileGet("doc1", "proxied.bin");
			// The GET lands in the client repository under the same id folder.
			assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("client/doc1/proxied.bin")));

			// The proxy logs bytes as a continuous hex string, so the id tag from the header is
			// searched for in that form rather than as text.
			String idTag = ChannelBuffers.hexDump(ChannelBuffers.wrappedBuffer("<id>doc1</id>".getBytes()));
			assertTrue(log.toString().contains(idTag));
		} finally {
			// The appender is removed first so that later logging does not keep writing into this
			// test's writer.
			Logger.getRootLogger().removeAppender(appender);
			proxy.stop();
			server.stop();
		}
		// stop() leaves no I/O thread of the proxy running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads whose names start with "New I/O" are Netty's NIO threads, and each new one
			// gets up to ten seconds to exit.
			if (!before.contains(t) && t.getName().startsWith("New I/O")) {
				t.join(10000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
	}
}
