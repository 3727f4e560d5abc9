/*
 * Adds optional zlib decompression to the two file receivers: after initCompress, each chunk is
 * inflated before it is written to the file, otherwise it is written as is. A single ZStream holds
 * the inflate state across calls, so a compressed stream split over many buffers decodes correctly
 * only if the chunks are fed in arrival order. decompress drains the output after each inflate
 * step and returns null when a chunk produced no bytes.
 */
package com.brirador.fileserver.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferFactory;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.handler.codec.compression.CompressionException;
import org.jboss.netty.util.internal.jzlib.JZlib;
import org.jboss.netty.util.internal.jzlib.ZStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveFileCompressSupport {
	private Logger log = LoggerFactory.getLogger(ReceiveFileCompressSupport.class);

	/**
	 * Carries the inflate state from one chunk to the next; decompress locks on it.
	 */
	private ZStream z = new ZStream();
	private ChannelBufferFactory bufferFactory = HeapChannelBufferFactory.getInstance();

	private byte[] dictionary;
	
	/**
	 * Set only by initCompress, which must run before the first receiveAndWriteFile call for the
	 * data to be inflated.
	 */
	private boolean useCompress=false;
	
	protected void initCompress(){
		useCompress=true;
		log.info("Use data compress.");
		// W_ZLIB expects a zlib header on the stream; a failed init is only logged and useCompress
		// stays true.
		int resultCode = z.inflateInit(JZlib.W_ZLIB);
		if (resultCode != JZlib.Z_OK) {
			log.error("compress initialization failure. error code:"+resultCode);
		}
	}
	
	/**
	 * Returns the number of bytes written to the file, which is 0 when decompress yields null.
	 */
	protected int receiveAndWriteFile(ChannelBuffer buffer, RandomAccessFile raf) throws IOException{
		int cap=0;
		if(useCompress){
			ChannelBuffer deCompCh=decompress(buffer);
			if(deCompCh==null){
				return 0;
			}
			cap = deCompCh.readableBytes();
			// Writes at the channel's current position, which the receivers have set to the end of
			// the file.
			deCompCh.readBytes(raf.getChannel(), cap);
		}else{
			cap = buffer.readableBytes();
			buffer.readBytes(raf.getChannel(), cap);
		}
		
		return cap;
	}
	
	
	protected ChannelBuffer decompress(ChannelBuffer compressed) {
		synchronized (z) {
			try {
				// Configure input.
				final byte[] in = new byte[compressed.readableBytes()];
				// An empty chunk returns the shared empty buffer rather than null, so
				// receiveAndWriteFile writes nothing and counts 0.
				if (in.length == 0) {
					return ChannelBuffers.EMPTY_BUFFER;
				}
				compressed.readBytes(in);

				z.next_in = in;
				z.next_in_index = 0;
				z.avail_in = in.length;

				// Configure output.
				byte[] out = new byte[in.length << 1];
				// Starts at twice the input size; for example, a 100-byte chunk gives a 200-byte
				// out array, and the dynamic buffer grows if more output comes.
				ChannelBuffer decompressed = ChannelBuffers.dynamicBuffer(
						compressed.order(), out.length, bufferFactory);
				z.next_out = out;
				z.next_out_index = 0;
				z.avail_out = out.length;

				// Decompress 'in' into 'out'
				for (;;) {
					// Z_SYNC_FLUSH makes inflate emit everything it can from the input it has so
					// far.
					int resultCode = z.inflate(JZlib.Z_SYNC_FLUSH);

					// Copies what this step produced and then rewinds out, so the one array is
					// reused however much the chunk expands.
					if (z.next_out_index > 0) {
						decompressed.writeBytes(out, 0, z.next_out_index);
						z.avail_out = out.length;
					}
					z.next_out_index = 0;

					switch (resultCode) {
					case JZlib.Z_NEED_DICT:
						if (dictionary != null) {
							resultCode = z.inflateSetDictionary(dictionary,
									dictionary.length);
						} else {
							// The stream asks for a preset dictionary that this receiver never has.
							throw new CompressionException("decompression failure. no dictionary");
						}
						continue;
					case JZlib.Z_OK:
						continue;
					case JZlib.Z_STREAM_END:
						z.inflateEnd();
						break;
					// With no input left this chunk is fully consumed and the loop ends; otherwise
					// the loop tries again with the freshly emptied output array.
					case JZlib.Z_BUF_ERROR:
						if (z.avail_in <= 0) {
							break;
						} else {
							continue;
						}
					default:
						// Inflate keeps failing on the same bytes, so the transfer ends here.
						log.error("decompression failure. error code:"+resultCode);
						throw new CompressionException("decompression failure. error code:"+resultCode);
					}
					// Ends the loop after a switch case has broken out, either at stream end or
					// when the input is used up.
					break;
				}

				// No output is possible, for example when a chunk holds only a zlib header or part
				// of a block.
				if(decompressed.writerIndex()==0){
					
					return null;
				}
				return decompressed;
			} finally {
				// Clears the array references so the stream keeps none of this chunk's buffers
				// between calls.
				z.next_in = null;
				z.next_out = null;
			}
		}
	}
}
