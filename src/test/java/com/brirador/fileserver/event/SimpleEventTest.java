/*
 * Checks that SimpleEvent.fileSendEnd deletes the sent file only when the metaHeader carries a
 * delete element of true. A header with no delete element leaves the file in place.
 */
package com.brirador.fileserver.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirador.fileserver.comm.MetaInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SimpleEventTest {

	@Test
	void fileSendEndDeletesTheFileOnlyWhenTheHeaderAsks(@TempDir Path dir) throws Exception {
		// Each file gets one byte so that both exist before fileSendEnd runs.
		File kept = Files.write(dir.resolve("kept.bin"), new byte[] { 1 }).toFile();
		File deleted = Files.write(dir.resolve("deleted.bin"), new byte[] { 1 }).toFile();

		new SimpleEvent().fileSendEnd(new MetaInfo("<root><metaHeader><action>GET</action></metaHeader></root>"), kept);
		new SimpleEvent().fileSendEnd(
				new MetaInfo("<root><metaHeader><action>GET</action><delete>true</delete></metaHeader></root>"), deleted);

		// Checking both files shows that the delete depends on the header, not on the call alone.
		assertTrue(kept.exists());
		assertFalse(deleted.exists());
	}
}
