/*
 * Reads a file region in chunks through ChunkedFile and deflates each chunk with one JZlib stream
 * at the fastest level. The stream state carries over from chunk to chunk. Each chunk is
 * sync-flushed, so every emitted buffer ends on a byte boundary that can be inflated right away.
 * The receiver must still inflate the chunks in order, with one inflater.
 */
package com.brirador.fileserver.handler.stream;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferFactory;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.jboss.netty.util.internal.jzlib.JZlib;
import org.jboss.netty.util.internal.jzlib.ZStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkedCompressFile extends ChunkedFile {
	private Logger log = LoggerFactory.getLogger(this.getClass());
	private ChannelBufferFactory bufferFactory = HeapChannelBufferFactory.getInstance();
	private ZStream z = new ZStream();

	public ChunkedCompressFile(RandomAccessFile file, long offset, long length, int chunkSize) throws IOException {
		super(file, offset, length, chunkSize);

		synchronized (z) {
			// If initialization fails the constructor throws, so an instance with an unusable
			// stream is never handed out.
			int resultCode = z.deflateInit(JZlib.Z_BEST_SPEED);
			if (resultCode != JZlib.Z_OK) {
				log.error("initialization failure. error code:" + resultCode);
				throw new IOException("initialization failure. error code:" + resultCode);
			}
		}
	}

	@Override
	public Object nextChunk() throws Exception {
		ChannelBuffer result = null;

		synchronized (z) {
			try {
				final ChannelBuffer uncompressed = (ChannelBuffer) super.nextChunk();
				byte[] in = new byte[uncompressed.readableBytes()];
				uncompressed.readBytes(in);

				z.next_in = in;
				z.next_in_index = 0;
				z.avail_in = in.length;

				// worst-case size of the deflated output
				byte[] out = new byte[(int) Math.ceil(in.length * 1.001) + 12];
				// For an 8192-byte chunk the buffer is ceil(8200.192) + 12 = 8213 bytes.
				z.next_out = out;
				z.next_out_index = 0;
				z.avail_out = out.length;

				// A result code other than Z_OK is only logged, and whatever output was produced
				// is still returned as the chunk.
				int resultCode = z.deflate(JZlib.Z_SYNC_FLUSH);
				if (resultCode != JZlib.Z_OK) {
					log.error("compression failure. error code:" + resultCode);
				}

				// next_out_index counts the bytes written, so it is the chunk length. If nothing
				// was written, the shared empty buffer is returned.
				if (z.next_out_index != 0) {
					result = bufferFactory.getBuffer(out, 0, z.next_out_index);
				} else {
					result = ChannelBuffers.EMPTY_BUFFER;
				}
			} finally {
				// Clears the array references so the stream does not keep this chunk's data
				// between calls.
				z.next_in = null;
				z.next_out = null;
			}
		}
		return result;
	}
}
