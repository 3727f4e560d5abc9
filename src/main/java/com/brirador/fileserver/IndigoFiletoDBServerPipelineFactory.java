/*
 * Builds the same server pipeline layout as GalraTorPipelineFactory. The difference is that the
 * decoder is an IndigoDatabaseDecoder, and its event object is taken from the factory each time a
 * channel's pipeline is built. Fields are read at build time, so setters affect only later
 * channels.
 */
package com.brirador.fileserver;

import com.brirador.fileserver.codec.IndigoDatabaseDecoder;
import com.brirador.fileserver.event.IFiletoDBEventFactory;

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
public class IndigoFiletoDBServerPipelineFactory implements ChannelPipelineFactory {
	
	private static final Logger log = LoggerFactory.getLogger(IndigoFiletoDBServerPipelineFactory.class);
	private String repository;
	private boolean internalLog;
	private int chunkSize;
	/**
	 * This field is package-private, unlike the other settings. It is asked for an instance once
	 * per pipeline, so each connection's decoder receives whatever getInstance returns at that
	 * moment.
	 */
	IFiletoDBEventFactory eventFactory;
	
	public IndigoFiletoDBServerPipelineFactory(String repository, int chunkSize, boolean internalLog, IFiletoDBEventFactory eventFactory) {
		log.info("Repository Path:" + repository);
		this.repository = repository;
		log.info("Chunck Size:" + chunkSize);
		this.chunkSize = chunkSize;
		this.internalLog = internalLog;
		log.info("Event:" + eventFactory);
		this.eventFactory = eventFactory;
	}
	
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if (internalLog) {
			pipeline.addLast("logger", new LoggingHandler(InternalLogLevel.DEBUG,false));
		}
		
		// getInstance is called here, once per channel. A null eventFactory makes getPipeline
		// throw a NullPointerException before the pipeline is returned. The decoder sits ahead of
		// GalraTorHandler, which casts every message to MetaInfo.
		pipeline.addLast("decoder", new IndigoDatabaseDecoder(this.repository,this.chunkSize, eventFactory.getInstance()));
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

	public IFiletoDBEventFactory getEventFactory() {
		return eventFactory;
	}

	public void setEventFactory(IFiletoDBEventFactory eventFactory) {
		this.eventFactory = eventFactory;
	}
}
