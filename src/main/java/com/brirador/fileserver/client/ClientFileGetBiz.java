/*
 * Downloads one file through a short-lived Netty client connection. simpleFileGet builds a
 * pipeline with a read timeout, an optional logger, a file decoder given the partial file's
 * current length, and a DefaultFileGetHandler. It then sends an XML request ending in a NUL byte
 * and blocks on the handler until a MetaInfo result arrives. Each call creates its own bootstrap
 * and thread pools, and releases them in its finally block whatever the outcome.
 */
package com.brirador.fileserver.client;

import com.brirador.fileserver.codec.IndigoFileDecoder;
import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.IndigoFileTransferUtil;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.exception.IndigoFileTransferException;
import com.brirador.fileserver.handler.DefaultFileGetHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictor;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.logging.InternalLogLevel;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientFileGetBiz extends ClientFileBiz {
	private static final Logger log = LoggerFactory.getLogger(ClientFileGetBiz.class);
	/**
	 * A download is written to <repository>/<id>/<fileName>.ing. The current length of that file
	 * is sent as the resume point.
	 */
	private String ingExtension = ".ing";
	/**
	 * This is the number of seconds with no inbound data before the ReadTimeoutHandler raises a
	 * timeout on the channel. It is read when the pipeline is built, so it must be set before
	 * simpleFileGet is called.
	 */
	private int timeoutSec = 300;//seconds
	/**
	 * The timer is static, so one timer thread serves the read timeouts of every instance and
	 * every call.
	 */
	private static Timer timer = new HashedWheelTimer();
	
	public ClientFileGetBiz(String ip,int port) {
		super(ip,port);
	}

	public ClientFileGetBiz(String failover) {
		super(failover);
	}

	/**
	 * This overload defaults compress to true, whereas the put side's short overload defaults it
	 * to false.
	 */
	public MetaInfo simpleFileGet(String id, String fileName,boolean resume) throws IndigoFileTransferException{
		return simpleFileGet(id, fileName,resume,true);
	}
	
	/**
	 * Sends the request metadata followed by a NUL byte and waits for the download result.
	 */
	public MetaInfo simpleFileGet(String id, String fileName,boolean resume, boolean compress) throws IndigoFileTransferException{
		ClientBootstrap bootstrap = null;
		MetaInfo info = null;
		// File.length() returns 0 when the file does not exist, so a fresh download asks from
		// offset 0. Without resume, a partial file from an earlier attempt is dropped first.
		File file = new File(repository + File.separator + id + File.separator + fileName + ingExtension);
		if (!resume) file.delete();
		
		bootstrap = new ClientBootstrap(
				new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())
				);
		// Being first in the pipeline, the timeout handler sees every read before the decoder
		// consumes it.
		bootstrap.getPipeline().addLast("readTimeoutHandler", new ReadTimeoutHandler(timer, timeoutSec));
		
		if (internalLog) {
			bootstrap.getPipeline().addLast("logger", new LoggingHandler(InternalLogLevel.DEBUG, false));
		}
		bootstrap.getPipeline().addLast(
			"decoder", 
			new IndigoFileDecoder(repository, chunkSize,event, String.valueOf(file.length()))
			);	// download event
		DefaultFileGetHandler handler = new DefaultFileGetHandler(repository,fileName);
		bootstrap.getPipeline().addLast("handler", handler);
		
		// With a fixed predictor, every read allocates a buffer of chunkSize bytes.
		bootstrap.setOption("receiveBufferSizePredictor", new FixedReceiveBufferSizePredictor(chunkSize));
		
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(ip, port));
		future.awaitUninterruptibly();
		try{
			if (!future.isSuccess()) {
				throw new IndigoFileTransferException(future.getCause());
			} else {
				ChannelBuffer bf = ChannelBuffers.dynamicBuffer();
				bf.writeBytes(IndigoFileTransferUtil.getMetaDataXmlForGet(id, fileName,file.length(),compress).getBytes());
				bf.writeByte(FileBizCode.NULL);
				
				future.getChannel().write(bf);
				log.debug("BlockQueue ready...");
				// Blocks the caller until DefaultFileGetHandler hands over a MetaInfo. The write
				// of the request just above is not awaited.
				info = handler.take();
				log.debug("BlockQuTaked : " + info);
				// A failure reply carries its reason in the msg header, and that reason becomes
				// the exception message.
				if (info.isFailure()) {
					throw new IndigoFileTransferException(info.getHeader().get("msg"));
				}
			}
		}catch (Exception e) {
			// Every exception is logged and wrapped again, including the two
			// IndigoFileTransferExceptions thrown above. In those cases the original cause ends up
			// one level deeper.
			log.error(e.getMessage(), e);
			throw new IndigoFileTransferException(e);
		} finally {
			// A close is attempted even when the connect failed. releaseExternalResources then
			// shuts down the thread pools of this call's channel factory.
			try { future.getChannel().close(); } catch(Exception e) { log.error(e.getMessage(), e);}
			if (bootstrap != null) {
				log.info("releaseExternalResources start");
				bootstrap.releaseExternalResources();
				log.info("releaseExternalResources end");
			}
		}
		return info;
	}

	public int getTimeoutSec() {
		return timeoutSec;
	}

	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}
	
}
