/*
 * Checks that handing the receive-side decompressor bytes that are not a zlib stream raises a
 * CompressionException instead of yielding data.
 */
package com.brirador.fileserver.codec;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.compression.CompressionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ReceiveFileCompressSupportTest {

	@Test
	void dataThatIsNotAZlibStreamEndsTheTransfer() {
		ReceiveFileCompressSupport support = new ReceiveFileCompressSupport();
		support.initCompress();
		// Plain ASCII text does not begin with a valid zlib header, so decompression fails on the
		// first buffer.
		assertThrows(CompressionException.class,
				() -> support.decompress(ChannelBuffers.wrappedBuffer("not a zlib stream".getBytes())));
	}
}
