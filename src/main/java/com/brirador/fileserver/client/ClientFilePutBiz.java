/*
 * Uploads one file and reports which server address took it. simpleFilePut opens a connection
 * whose pipeline holds a write timeout, an optional logger, this object as handler, and a chunked
 * writer, then sends XML metadata ending in a NUL byte. The server's first reply is parsed in
 * messageReceived and handed across resultQueue. That reply's fileLength header sets the offset
 * from which a plain or compressing ChunkedFile streams the rest. The call then waits for the
 * channel to close, which GalraTorHandler does once it reports success or failure, and releases
 * the bootstrap.
 */
package com.brirador.fileserver.client;

import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.IndigoFileTransferUtil;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.exception.IndigoFileTransferException;
import com.brirador.fileserver.handler.stream.ChunkedCompressFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictor;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.jboss.netty.handler.timeout.WriteTimeoutHandler;
import org.jboss.netty.logging.InternalLogLevel;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is also its own pipeline handler. sendBytes, loop, total and resultQueue are instance
 * fields that are never reset, so they carry over between puts on the same instance.
 */
class ClientFilePutBiz extends ClientFileBiz {
	private static final Logger log = LoggerFactory.getLogger(ClientFilePutBiz.class);
	
	/**
	 * The timer is static, so one timer thread serves the write timeouts of every instance.
	 */
	private static HashedWheelTimer timer = new HashedWheelTimer();
	
	/**
	 * loop and total are the progress-log threshold state; logging shows how they widen.
	 */
	private int loop = 1;
	private int total = 100000;
	private long sendBytes;
	/**
	 * Holds the byte length of the metadata XML sent by the last put, not counting the NUL
	 * terminator.
	 */
	private long metaLength;
	
	/**
	 * Hands the server's reply from the I/O thread to the caller. put() blocks until the caller's
	 * poll() receives it.
	 */
	private BlockingQueue<MetaInfo> resultQueue = new SynchronousQueue<MetaInfo>();
	
	/**
	 * This default applies only when the galrator.timeout system property is unset.
	 */
	private int timeoutSec = 180;//seconds
	
	public ClientFilePutBiz(String ip, int port) {
		super(ip, port);
	}
	
	public ClientFilePutBiz(String failover) {
		super(failover);
	}

	public String simpleFilePut(String id, String fileName,boolean resume, HashMap<String, String> map) throws IndigoFileTransferException{
		return simpleFilePut(id, fileName, resume, map, false);
	}
	
	public String simpleFilePut(String id, String fileName,boolean resume, HashMap<String, String> map, boolean compress) throws IndigoFileTransferException {
		ClientBootstrap bootstrap = new ClientBootstrap(
			new NioClientSocketChannelFactory(Executors.newCachedThreadPool(),
											  Executors.newCachedThreadPool()));
		// The galrator.timeout property, in seconds, takes precedence over timeoutSec. A
		// non-numeric value makes parseInt throw NumberFormatException before any connection is
		// made.
		if (System.getProperty("galrator.timeout") != null) {
			bootstrap.getPipeline().addLast("writeTimeoutHandler", new WriteTimeoutHandler(timer, Integer.parseInt(System.getProperty("galrator.timeout"))));
		} else {
			bootstrap.getPipeline().addLast("writeTimeoutHandler", new WriteTimeoutHandler(timer, timeoutSec));
		}

		if (internalLog) {
			bootstrap.getPipeline().addLast("logger", new LoggingHandler(InternalLogLevel.DEBUG,false));
		}
		bootstrap.getPipeline().addLast("handler", this);
		
		// Turns the ChunkedFile written below into buffers as the socket accepts them, so the
		// whole file is never held in memory at once.
		bootstrap.getPipeline().addLast("streamer", new ChunkedWriteHandler());
		
		bootstrap.setOption("receiveBufferSizePredictor", new FixedReceiveBufferSizePredictor(chunkSize));
		
		// Blocks until the connect attempt finishes, whether it succeeds or fails.
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(ip, port)).awaitUninterruptibly();
		try{
			if (!future.isSuccess()) {
				throw new IndigoFileTransferException(future.getCause());
			} else {
				
				File targetFile = new File(fileName);

				String metaData = IndigoFileTransferUtil.getMetaDataXmlForPut(id, targetFile,compress);
				
				ChannelBuffer bf = ChannelBuffers.dynamicBuffer();
				bf.writeBytes(metaData.getBytes());
				bf.writeByte(FileBizCode.NULL);
				
				// getBytes uses the platform charset, the same one used for the bytes just
				// written.
				metaLength = metaData.getBytes().length;
				future.getChannel().write(bf);
			
				log.debug("take ready....");
				// Waits for the server's first reply, whose header carries how many bytes it
				// already holds. A server that refuses the put closes the connection instead.
				MetaInfo info = null;
				// Polling in 100 ms slices lets the loop stop once the channel is no longer open,
				// instead of blocking forever.
				while (info == null && future.getChannel().isOpen()) {
					info = resultQueue.poll(100, TimeUnit.MILLISECONDS);
				}
				if (info == null) {
					throw new IndigoFileTransferException("GalraTor channel was closed before the put reply.");
				}
				
				// Mode "r" fails on a missing file, and opens a read-only one.
				RandomAccessFile rafTargetFile = new RandomAccessFile(targetFile, "r");
				
				// resume from the length the server already has
				long offset = Long.parseLong(info.getHeader().get("fileLength"));
				// Example: a 10,000-byte file with fileLength 4,000 sends bytes 4,000 to 9,999,
				// which is 6,000 bytes in chunkSize pieces. A missing fileLength header makes
				// parseLong throw NumberFormatException.
				ChunkedFile cFile = null;
				if(compress) {
					log.info("Use data compress.");
					cFile = new ChunkedCompressFile(rafTargetFile, offset, targetFile.length()-offset, chunkSize);
				} else {
					cFile = new ChunkedFile(rafTargetFile, offset, targetFile.length()-offset, chunkSize);
				}
				// The write returns at once, and the transfer continues on Netty's I/O threads
				// while the finally block below waits for the close.
				ChannelFuture writeFuture = future.getChannel().write(cFile);
				
				// The listener runs when the chunked write completes, whether it succeeded or
				// failed. So these log lines do not prove that the file was delivered.
				writeFuture.addListener(new ChannelFutureListener() {
					public void operationComplete(ChannelFuture future) {
						log.info("TOTAL SEND BYTES:"+sendBytes);
						log.info("FILE SEND OK:"+targetFile.getAbsolutePath());
					}
				});
				
			}
		}catch (Exception e) {
			// Nothing more is sent, so the client closes the channel that the finally block waits on.
			future.getChannel().close();
			throw new IndigoFileTransferException(e);
		} finally {
			// Blocks until the channel closes. Normally the server closes it after its success or
			// failure reply; on error, the catch block above closes it.
			future.getChannel().getCloseFuture().awaitUninterruptibly();
			if (bootstrap != null) {bootstrap.releaseExternalResources();}
		}
		
		// Returns the address actually used. The failover loop in IndigoFileTransferAPI passes
		// this back to its caller.
		return ip + ":" + port;
	}
	
	/**
	 * Netty calls this on the I/O thread after each write with the number of bytes just written.
	 * The metadata buffer is counted too, so sendBytes includes it.
	 */
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
			throws Exception {
		
		this.sendBytes += e.getWrittenAmount();
		
		logging(this.sendBytes);
	}
	
	/**
	 * Logs at most once per call. Starting from total 100000 and loop 1, crossing 100000 moves
	 * total to 200000 (loop 2), then to 400000 (loop 3), 700000, and 1100000. If one write crosses
	 * several thresholds, only one of them is advanced.
	 */
	private void logging(long amount) {
		if (amount > total){
			total = total + 100000 * loop;
			loop = loop + 1;
			log.info("sending:" + amount / 1000 + "k(" + amount + ")");
		}
	}
	
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		log.debug("===================messageReceived=================");
		try{
			ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
			// The backing array is read as platform-charset text, and surrounding whitespace is
			// trimmed before it is parsed as MetaInfo.
			String xml = new String(buffer.array());
			MetaInfo info = new MetaInfo(xml.trim());
			log.debug(info.toString());
	
			// A SynchronousQueue holds nothing, so this put blocks the I/O thread until
			// simpleFilePut's poll takes the reply.
			resultQueue.put(info);
		}catch(Exception e1){
			// A reply that fails to parse is only logged, and the caller keeps waiting.
			log.error(e1.toString());
		}
		
	}

	public int getTimeoutSec() {
		return timeoutSec;
	}

	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}
}
