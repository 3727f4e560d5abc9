/*
 * Decodes one file-transfer connection: it reads a NUL-terminated metadata block once, builds a
 * handler for its action, and routes every later buffer to that handler. The handler for a put
 * depends on which constructor was used: the three-argument and no-argument forms leave isServer
 * true and use ReceiveFileServerBiz, while the four-argument form sets it false and uses
 * ReceiveFileBiz with recvSize. A get uses SendFileBiz and a fail uses RequestFailBiz. When the
 * peer disconnects, whichever receive handler exists closes its file.
 */
package com.brirador.fileserver.codec;

import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFileEvent;
import com.brirador.fileserver.exception.IndigoFileTransferException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferIndexFinder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndigoFileDecoder extends FrameDecoder {
	private Logger log = LoggerFactory.getLogger(IndigoFileDecoder.class);
	private boolean isMetaData = true;
	/**
	 * Picks between the two put handlers in both getActionFactory and decode; only the
	 * four-argument constructor sets it false.
	 */
	private boolean isServer = true;
	private String action;
	/** File save path */
	private String repositoryPath;
	private int chunkSize = 8192;
	private IFileEvent event;
	
	private ReceiveFileBiz rcvFileBiz;
	private ReceiveFileServerBiz rcvFileSvrBiz;
	private SendFileBiz sendFileBiz;
	private RequestFailBiz reqFailBiz;
    /**
     * Stays null except in the four-argument constructor; ReceiveFileBiz skips its first-call
     * reply only when this is non-null.
     */
    private String recvSize=null;
	
	/**
	 * Leaves repositoryPath and event null and isServer true; the setters can fill in the first
	 * two before any data arrives.
	 */
	public IndigoFileDecoder() {
	}

	public IndigoFileDecoder(String repository, int chunkSize, IFileEvent event) {
		log.info("Repository Path:" + repository);
		this.repositoryPath = repository;
		log.info("Chunck Size:" + chunkSize);
		this.chunkSize = chunkSize;
		log.info("Set Event:" + event);
		this.event = event;
		isServer=true;
		log.info("isServer:"+isServer);
	}

	/**
	 * Client-side form: puts go to ReceiveFileBiz and carry recvSize.
	 */
	public IndigoFileDecoder(String repository, int chunkSize, IFileEvent event,String recvSize) {
		log.info("Repository Path:" + repository);
		this.repositoryPath = repository;
		log.info("Chunck Size:" + chunkSize);
		this.chunkSize = chunkSize;
		log.info("Set Event:" + event);
		this.event = event;
		log.info("Set recvSize:" + recvSize);
		this.recvSize = recvSize;
		isServer=false  ;
		log.info("isServer:"+isServer);
	}

	
	
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// Non-null only on the call that parses the metadata; decode then routes by the stored
		// action.
		MetaInfo metaInfo = this.getActionFactory(buffer, channel);

		// The server test must come first, because the second branch's plain put test would match
		// either mode.
		if (FileBizCode.isActionPut(action) && isServer) {
			return rcvFileSvrBiz.fileReceive(buffer);
		} else if (FileBizCode.isActionPut(action)) {
			return rcvFileBiz.fileReceive(buffer, channel);
		} else if (FileBizCode.isActionGet(action)) {
			return sendFileBiz.fileSend(channel);
		} else if (FileBizCode.isFail(action)) {
			return reqFailBiz.failure();
		}

		// Null here means the metadata has not arrived yet, because every parsed action either
		// returns above or throws while it is parsed.
		return metaInfo;
	}

	/**
	 * Select Business Action Type
	 */
	private MetaInfo getActionFactory(ChannelBuffer buffer, Channel channel) throws Exception {
		int byteCnt = 0;
		MetaInfo metaInfo = null;
		// Receive metadata
		if (isMetaData && (byteCnt = buffer.bytesBefore(ChannelBufferIndexFinder.NUL)) != -1) {
			// Once receive metadata, if you need update, release.
			isMetaData = false;

			// The metadata is the bytes before the first NUL, decoded with the platform charset;
			// the NUL itself is skipped after a handler is chosen.
			String xml = new String(buffer.readBytes(byteCnt).array());
			log.info("RECEIVE MSG:"+xml);
			metaInfo = new MetaInfo(xml);

			log.info("RECEIVE CONVERT MSG:"+metaInfo);
			action = metaInfo.getAction();
			// Initialize Processing Object
			if (FileBizCode.isActionPut(action) && isServer) {
				// The server handler takes the channel because it may write its reply while it is
				// being constructed.
				rcvFileSvrBiz = new ReceiveFileServerBiz(repositoryPath, metaInfo, event, channel);
			} else if (FileBizCode.isActionPut(action) && !isServer) {
				rcvFileBiz = new ReceiveFileBiz(repositoryPath, metaInfo, event,recvSize);
			} else if (FileBizCode.isActionGet(action)) {
				sendFileBiz = new SendFileBiz(repositoryPath, metaInfo, event, chunkSize);
			} else if (FileBizCode.isFail(action)) {
				reqFailBiz = new RequestFailBiz(metaInfo, event);
			} else {
				// Thrown after isMetaData is cleared, so this connection cannot send a second
				// metadata block.
				throw new IndigoFileTransferException("ActionType isn't found.\n"+xml+"\n"+metaInfo);
			}

			// Receive File Delimit(1byte) Skip
			buffer.skipBytes(1);
		}

		return metaInfo;
	}

	/**
	 * Releases any open .ing file when the peer drops, then passes the event on. The partial file
	 * stays on disk, and a later put with the same id and name appends to it.
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Both closeRaf methods return early when no file was opened, so a handler whose
		// constructor failed is still safe to call here.
		if (rcvFileBiz != null) rcvFileBiz.closeRaf();
		if (rcvFileSvrBiz != null) rcvFileSvrBiz.closeRaf();
		log.info("server closed : " + e);
		super.channelDisconnected(ctx, e);
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public IFileEvent getEvent() {
		return event;
	}

	public void setEvent(IFileEvent event) {
		this.event = event;
	}


}
