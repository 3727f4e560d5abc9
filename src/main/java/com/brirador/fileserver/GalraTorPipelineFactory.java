/*
 * Builds the server-side pipeline for file transfer on each new channel. The pipeline holds an
 * optional debug logger, an IndigoFileDecoder set up with the repository, chunk size and event, a
 * GalraTorHandler, and a ChunkedWriteHandler. The fields are read each time getPipeline runs, so a
 * setter affects only channels built after it is called.
 */
package com.brirador.fileserver;

import com.brirador.fileserver.codec.IndigoFileDecoder;
import com.brirador.fileserver.event.IFileEvent;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.jboss.netty.logging.InternalLogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 文件服务器(文件发送/接受) ChannelPipelineFactory
*/
public class GalraTorPipelineFactory implements ChannelPipelineFactory {
	
	private static final Logger log = LoggerFactory.getLogger(GalraTorPipelineFactory.class);
	private String repository;
	private boolean internalLog;
	private int chunkSize;
	private IFileEvent event;
	
	public GalraTorPipelineFactory(String repository, int chunkSize, boolean internalLog, IFileEvent event) {
		log.info("Repository Path:" + repository);
		this.repository = repository;
		log.info("Chunck Size:" + chunkSize);
		this.chunkSize = chunkSize;
		this.internalLog = internalLog;
		log.info("Event:" + event);
		this.event = event;
	}
	
	/**
	 * Netty calls this once for each accepted channel, so each connection gets its own decoder and
	 * its own GalraTorHandler. The handler's byte counters and progress thresholds therefore start
	 * fresh per connection.
	 */
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if (internalLog) {
			pipeline.addLast("logger", new LoggingHandler(InternalLogLevel.DEBUG,false));
		}
		
		// The decoder must come before the handler, because GalraTorHandler casts every message it
		// receives to MetaInfo. Because the streamer is added last, it is the first to see writes
		// made through the channel, and it turns chunked inputs into buffers.
		pipeline.addLast("decoder", new IndigoFileDecoder(this.repository,this.chunkSize, event));
		pipeline.addLast("handler", new GalraTorHandler());
		pipeline.addLast("streamer", new ChunkedWriteHandler());
		return pipeline;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public boolean isInternalLog() {
		return internalLog;
	}

	public void setInternalLog(boolean internalLog) {
		this.internalLog = internalLog;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public IFileEvent getEvent() {
		return event;
	}

	public void setEvent(IFileEvent event) {
		this.event = event;
	}
}
