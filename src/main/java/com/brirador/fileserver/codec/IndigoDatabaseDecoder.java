/*
 * Decodes one connection's traffic: it first reads a NUL-terminated metadata block, then sends
 * every later buffer to a handler chosen from that block's action. getActionFactory parses the
 * metadata once, since isMetaData is cleared and never set again, and builds ReceiveDatabaseBiz
 * for a put or SendFileBiz for a get. decode calls it on every pass and then routes by the stored
 * action field, so the call that parses the metadata also passes the rest of its buffer to the new
 * handler. A null return tells FrameDecoder to wait for more bytes.
 */
package com.brirador.fileserver.codec;

import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFiletoDBEvent;
import com.brirador.fileserver.exception.IndigoFileTransferException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferIndexFinder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndigoDatabaseDecoder extends FrameDecoder {
	private Logger log = LoggerFactory.getLogger(IndigoDatabaseDecoder.class);
	/**
	 * True until the first metadata block is parsed; nothing here resets it, so a connection
	 * carries exactly one action.
	 */
	private boolean isMetaData = true;
	private String action;
	/** File save path */
	private String repositoryPath;
	/**
	 * Used only when a get builds SendFileBiz.
	 */
	private int chunkSize = 8192;
	private IFiletoDBEvent event;
	
	private ReceiveDatabaseBiz rcvDatabaseBiz;
	private SendFileBiz sendFileBiz;
	
	public IndigoDatabaseDecoder() {
	}

	public IndigoDatabaseDecoder(String repository, int chunkSize, IFiletoDBEvent event) {
		log.info("Repository Path:" + repository);
		this.repositoryPath = repository;
		log.info("Chunck Size:" + chunkSize);
		this.chunkSize = chunkSize;
		log.info("Set Event:" + event);
		this.event = event;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Non-null only on the call that consumes the metadata; on every later call
		// getActionFactory returns null.
		MetaInfo metaInfo = this.getActionFactory(buffer);

		if (FileBizCode.isActionPut(action)) {
			return rcvDatabaseBiz.fileReceive(buffer);
		} else if (FileBizCode.isActionGet(action)) {
			return sendFileBiz.fileSend(channel);
		}

		// Reached only before the metadata has been parsed, because a parsed put or get returns
		// above and any other action throws; metaInfo is then null.
		return metaInfo;
	}

	/**
	 * Select Business Action Type
	 */
	private MetaInfo getActionFactory(ChannelBuffer buffer) throws Exception {
		int byteCnt = 0;
		MetaInfo metaInfo = null;
		// Receive metadata
		if (isMetaData && (byteCnt = buffer.bytesBefore(ChannelBufferIndexFinder.NUL)) != -1) {
			// Once receive metadata, if you need update, release.
			isMetaData = false;

			// bytesBefore counts the bytes up to the first NUL, and the read leaves the NUL
			// behind; for example, "<m/>\0..." gives byteCnt 4. The bytes are decoded with the
			// platform default charset.
			String xml = new String(buffer.readBytes(byteCnt).array());
			log.info("RECEIVE MSG:"+xml);
			metaInfo = new MetaInfo(xml);

			log.info("RECEIVE CONVERT MSG:"+metaInfo);
			action = metaInfo.getAction();
			// Initialize Processing Object
			if (FileBizCode.isActionPut(action)) {
				rcvDatabaseBiz = new ReceiveDatabaseBiz(metaInfo, event);
			} else if (FileBizCode.isActionGet(action)) {
				sendFileBiz = new SendFileBiz(repositoryPath, metaInfo, event, chunkSize);
			} else {
				// By now isMetaData is already false, so the connection cannot retry with a new
				// metadata block.
				throw new IndigoFileTransferException("ActionType isn't found.\n"+xml+"\n"+metaInfo);
			}

			// Receive File Delimit(1byte) Skip
			buffer.skipBytes(1);
		}

		return metaInfo;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public IFiletoDBEvent getEvent() {
		return event;
	}

	public void setEvent(IFiletoDBEvent event) {
		this.event = event;
	}

}
