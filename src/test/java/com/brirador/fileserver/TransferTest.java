package com.brirador.fileserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirador.fileserver.client.IndigoFileTransferAPI;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.SimpleEvent;
import com.brirador.fileserver.exception.IndigoFileTransferException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * SEPARATE_THREAD runs each test on its own thread, so a transfer that hangs fails the test after
 * 60 seconds instead of blocking the run.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TransferTest {
	@TempDir
	Path dir;
	Path serverRepo;
	Path clientRepo;
	int port;
	GalraTor server;

	/**
	 * Port 0 lets the OS pick an unused port. The socket closes on return, and while nothing binds
	 * that port, connecting to it is refused. The failover test uses that to get a dead address.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public static File randomFile(Path dir, String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with size makes the content repeatable: the same size always gives the same
		// bytes.
		new Random(size).nextBytes(bytes);
		return Files.write(dir.resolve(name), bytes).toFile();
	}

	/**
	 * Sends a header, its NUL and the payload on a plain socket, and returns once the server closes.
	 */
	public static void sendAndAwaitClose(int port, String header, byte[] payload) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Limits each read to 10 seconds, so a server that never closes makes read throw
			// instead of hanging.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(header.getBytes());
			// The zero byte ends the header, because the decoder reads the header only up to the
			// first NUL.
			out.write(0);
			out.write(payload);
			out.flush();
			InputStream in = socket.getInputStream();
			// Discards whatever the server sends until end of stream, which comes when the server
			// closes.
			while (in.read() != -1) {
			}
		}
	}

	@BeforeEach
	void startServer() throws Exception {
		// Separate server and client repositories keep uploaded and downloaded copies apart, so
		// each assertion reads the side it means.
		serverRepo = Files.createDirectories(dir.resolve("server"));
		clientRepo = Files.createDirectories(dir.resolve("client"));
		port = freePort();
		server = new GalraTor("127.0.0.1", port, serverRepo.toString());
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private IndigoFileTransferAPI api() {
		// Each call returns a fresh client with its own settings, so a test can change one client
		// without affecting the others.
		IndigoFileTransferAPI api = new IndigoFileTransferAPI("127.0.0.1:" + port, false);
		api.setRepository(clientRepo.toString());
		return api;
	}

	@Test
	void uploadThenDownloadGiveTheSameBytesAndTellTheClientEvent() throws Exception {
		File source = randomFile(dir, "data.bin", 50000);
		// A one-element array lets the anonymous event write back the path it is given.
		String[] received = new String[1];
		IndigoFileTransferAPI api = new IndigoFileTransferAPI("127.0.0.1", port, new SimpleEvent() {
			@Override
			public void fileReceiveEnd(MetaInfo metaInfo, String path) {
				received[0] = path;
			}
		});
		api.setRepository(clientRepo.toString());

		// The put returns the address that took the upload, which here is the only one given.
		assertEquals("127.0.0.1:" + port, api.simpleFilePut("doc1", source.getPath()));
		// The server stores uploads at <repository>/<id>/<fileName>.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(serverRepo.resolve("doc1/data.bin")));

		assertTrue(api.simpleFileGet("doc1", "data.bin").isSuccess());
		Path copy = clientRepo.resolve("doc1/data.bin");
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy));
		// fileReceiveEnd receives the final path of the downloaded copy, not the .ing path.
		assertEquals(copy.toString(), received[0]);

		// A name holding &, < and > has to pass through the XML headers both ways unchanged.
		File named = randomFile(dir, "R&D<1>.bin", 3000);
		api.simpleFilePut("doc1", named.getPath());
		api.simpleFileGet("doc1", named.getName());
		assertArrayEquals(Files.readAllBytes(named.toPath()), Files.readAllBytes(clientRepo.resolve("doc1/R&D<1>.bin")));
	}

	@Test
	void compressedUploadAndDownloadGiveTheSameBytes() throws Exception {
		File source = randomFile(dir, "zip.bin", 100000);
		IndigoFileTransferAPI api = api();
		api.simpleFilePut("doc2", source.getPath(), true);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(serverRepo.resolve("doc2/zip.bin")));

		api.simpleFileGet("doc2", "zip.bin", true);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(clientRepo.resolve("doc2/zip.bin")));
	}

	@Test
	void partialIngFilesAreCompletedOnBothSides() throws Exception {
		File source = randomFile(dir, "part.bin", 300000);
		byte[] bytes = Files.readAllBytes(source.toPath());

		Files.createDirectories(serverRepo.resolve("doc3"));
		// The first 100000 of the 300000 bytes stand for an interrupted upload. The put must
		// complete it, so part.bin equals the source and no .ing remains.
		Files.write(serverRepo.resolve("doc3/part.bin.ing"), Arrays.copyOf(bytes, 100000));
		api().simpleFilePut("doc3", source.getPath());
		assertArrayEquals(bytes, Files.readAllBytes(serverRepo.resolve("doc3/part.bin")));
		assertFalse(Files.exists(serverRepo.resolve("doc3/part.bin.ing")));

		Files.createDirectories(clientRepo.resolve("doc3"));
		// Same case on the client side: a 100000-byte .ing that the download must complete to the
		// full 300000 bytes.
		Files.write(clientRepo.resolve("doc3/part.bin.ing"), Arrays.copyOf(bytes, 100000));
		api().simpleFileGet("doc3", "part.bin");
		assertArrayEquals(bytes, Files.readAllBytes(clientRepo.resolve("doc3/part.bin")));

		// Without resume, a stale partial download is dropped and the whole file comes again.
		Files.write(clientRepo.resolve("doc3/part.bin.ing"), new byte[50000]);
		IndigoFileTransferAPI fresh = api();
		// The .ing now holds 50000 zero bytes. If they were kept, the start of the file would not
		// match, so a full match shows the partial file was discarded.
		fresh.setResume(false);
		fresh.simpleFileGet("doc3", "part.bin");
		assertArrayEquals(bytes, Files.readAllBytes(clientRepo.resolve("doc3/part.bin")));

		// A download resumed past 2 GB: both files are sparse up to there.
		long big = (1L << 31) + 1000;
		// big is 2147484648. The served file is 2147484648 bytes long, and the partial file is
		// 2147484148 bytes, a resume offset above Integer.MAX_VALUE, so only bytes 500 to 999 of
		// the tail are still missing.
		try (RandomAccessFile served = new RandomAccessFile(serverRepo.resolve("doc3/big.bin").toFile(), "rw");
				RandomAccessFile partial = new RandomAccessFile(clientRepo.resolve("doc3/big.bin.ing").toFile(), "rw")) {
			served.seek(big - 1000);
			served.write(bytes, 0, 1000);
			partial.seek(big - 1000);
			partial.write(bytes, 0, 500);
		}
		api().simpleFileGet("doc3", "big.bin");
		try (RandomAccessFile copy = new RandomAccessFile(clientRepo.resolve("doc3/big.bin").toFile(), "r")) {
			// The full length and a tail equal to the first 1000 source bytes show the resumed
			// part landed at the right offset.
			assertEquals(big, copy.length());
			byte[] tail = new byte[1000];
			copy.seek(big - 1000);
			copy.readFully(tail);
			assertArrayEquals(Arrays.copyOf(bytes, 1000), tail);
		}
	}

	@Test
	void failoverSkipsADeadAddressAndFailsWhenAllAreDead() throws Exception {
		File source = randomFile(dir, "fo.bin", 1000);
		// Nothing listens on this port, so connecting to it is refused.
		String dead = "127.0.0.1:" + freePort();
		String live = "127.0.0.1:" + port;

		// Returning the live address shows that the dead one, listed first, was skipped.
		assertEquals(live, new IndigoFileTransferAPI(dead + "," + live, false).simpleFilePut("doc4", source.getPath()));
		assertTrue(Files.exists(serverRepo.resolve("doc4/fo.bin")));

		// With every address dead, the put has to end in an exception rather than succeed or hang.
		IndigoFileTransferAPI allDead = new IndigoFileTransferAPI(dead + ",127.0.0.1:" + freePort(), true);
		assertThrows(IndigoFileTransferException.class, () -> allDead.simpleFilePut("doc4", source.getPath()));
	}

	@Test
	void downloadsOfMissingOrOutsideFilesEndWithTheServersMessage() throws Exception {
		IndigoFileTransferException missing = assertThrows(IndigoFileTransferException.class,
				() -> api().simpleFileGet("doc5", "nothere.bin"));
		// The missing file's path travels back in the server's FAIL message, so the client's
		// exception names the file.
		assertTrue(missing.getMessage().contains("nothere.bin"), missing.getMessage());

		Files.write(dir.resolve("secret.txt"), "secret".getBytes());
		// The id ".." resolves to the temp dir that holds secret.txt. The server's canonical path
		// check rejects it, and nothing is written on the client.
		IndigoFileTransferException outside = assertThrows(IndigoFileTransferException.class,
				() -> api().simpleFileGet("..", "secret.txt"));
		assertTrue(outside.getMessage().contains("outside the repository"), outside.getMessage());
		assertFalse(Files.exists(clientRepo.resolve("secret.txt")));

		// The client can't write where the download goes: a file stands at <repository>/<id>.
		Files.createDirectories(serverRepo.resolve("doc9"));
		Files.write(serverRepo.resolve("doc9/here.bin"), "data".getBytes());
		// A plain file at clientRepo/doc9 stops the download's directory and .ing file from being
		// created, and the exception names the .ing file.
		Files.write(clientRepo.resolve("doc9"), "a file".getBytes());
		IndigoFileTransferException unwritable = assertThrows(IndigoFileTransferException.class,
				() -> api().simpleFileGet("doc9", "here.bin"));
		assertTrue(unwritable.getMessage().contains("here.bin.ing"), unwritable.getMessage());
	}

	@Test
	void uploadsThatCannotBeStoredFailAndWriteNothing() throws Exception {
		// The header goes straight to the server, with no client-side checks, to test the server's
		// own rejection of an id outside the repository.
		String header = "<root><metaHeader><id>../escape</id><action>PUT</action><fileName>x.bin</fileName>"
				+ "<fileLength>5</fileLength></metaHeader></root>";
		// The server closes the connection without a reply.
		sendAndAwaitClose(port, header, "abcde".getBytes());
		assertFalse(Files.exists(dir.resolve("escape")));

		File source = randomFile(dir, "x.bin", 5);
		// The same id sent through the API also fails and creates nothing.
		assertThrows(IndigoFileTransferException.class, () -> api().simpleFilePut("../escape", source.getPath()));
		assertFalse(Files.exists(dir.resolve("escape")));

		File missing = dir.resolve("missing.bin").toFile();
		// A local source that does not exist makes the put throw, and the put does not create the
		// file.
		assertThrows(IndigoFileTransferException.class, () -> api().simpleFilePut("doc7", missing.getPath()));
		assertFalse(missing.exists());
	}

	@Test
	void aPutThatFailsAfterTheReplyClosesItsConnection() throws Exception {
		File source = randomFile(dir, "short.bin", 1000);
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The peer says it holds more than the file has, then waits for the client to close.
			Thread reply = new Thread(() -> {
				try (Socket s = peer.accept()) {
					// The fake reply claims 5000 bytes are already held, more than the 1000-byte
					// file has, so the put cannot continue.
					s.getOutputStream().write("<root><metaHeader><fileLength>5000</fileLength></metaHeader></root>".getBytes());
					while (s.getInputStream().read() != -1) {
					}
				} catch (Exception e) {
				}
			});
			reply.start();
			IndigoFileTransferAPI api = new IndigoFileTransferAPI("127.0.0.1", peer.getLocalPort());
			assertThrows(IndigoFileTransferException.class, () -> api.simpleFilePut("doc8", source.getPath()));
			// The reply thread reads until end of stream, so join returns only once the client has
			// closed the connection.
			reply.join();
		}
	}

	@Test
	void readTimeoutEndsADownloadFromASilentPeer() throws Exception {
		// The OS accepts the connection into the backlog, but the server never writes, so the
		// client waits on a read.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			IndigoFileTransferAPI api = new IndigoFileTransferAPI("127.0.0.1", silent.getLocalPort());
			api.setRepository(clientRepo.toString());
			api.setReadTimeoutSec(1);
			long start = System.nanoTime();
			assertThrows(IndigoFileTransferException.class, () -> api.simpleFileGet("doc6", "any.bin"));
			// At least 0.9 seconds (900,000,000 ns) must pass, which shows the exception came from
			// the 1-second read timeout and not from an immediate error; the small margin below 1
			// second allows for timer rounding.
			assertTrue(System.nanoTime() - start >= 900_000_000L);
		}
	}
}
