/*
 * Passes the result of one file fetch to a waiting caller through a queue. Netty calls
 * messageReceived, channelClosed and exceptionCaught on its I/O thread, and each of them can put a
 * MetaInfo in the queue. The caller blocks in take() until one is there. A success or failure
 * message closes the channel, which then runs channelClosed. If no file exists at
 * repository/fileName by that point, a FAIL MetaInfo is also queued, so the queue can hold more
 * than one result.
 */
package com.brirador.fileserver.handler;

import com.brirador.fileserver.comm.IndigoFileTransferUtil;
import com.brirador.fileserver.comm.MetaInfo;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 파일서버에서 파일을 받을 때 결과 MetaInfo 를 전달하는 핸들러
 */
public class DefaultFileGetHandler extends SimpleChannelHandler {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * offer() keeps the MetaInfo until take() asks for it, so a result that comes before the
	 * caller waits is not lost, and the I/O thread never blocks. take() gets the first one.
	 */
	private BlockingQueue<MetaInfo> resultQueue = new LinkedBlockingQueue<MetaInfo>();
	private String fileName;
	private String repository;

	public DefaultFileGetHandler(String repository, String fileName) {
		this.fileName = fileName;
		this.repository = repository;
	}

	/**
	 * Blocks until something is queued and returns results in arrival order, so a second call can
	 * return a FAIL that was added later when the channel closed.
	 */
	public MetaInfo take() throws InterruptedException {
		return resultQueue.take();
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		log.debug("===================messageReceived=================");
		MetaInfo info = (MetaInfo) e.getMessage();
		try {
			// Every message is queued, including ones that are neither success nor failure, so
			// take() returns whichever MetaInfo arrived first.
			resultQueue.offer(info);
			// Only a final result closes the channel. Any other message leaves the connection open
			// for more messages.
			if (info.isSuccess() || info.isFailure()) {
				if (e.getChannel().isConnected()) {
					e.getChannel().close().addListener(new ChannelFutureListener() {
						
						@Override
						public void operationComplete(ChannelFuture future) {
							log.debug("--------------------");
						}
					});
				}
			}
		} catch (Exception e1) {
			log.error(e1.getMessage());
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		log.info("channel closed " + e);
		if (resultQueue != null) {
			// The existence of the stored file is the only test of success here. If the peer drops
			// mid-transfer and the file is missing, a FAIL result is queued so a caller waiting in
			// take() is not left blocked forever.
			if(!new File(repository + File.separator + fileName).exists()){
				HashMap<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("MSG", "GalraTor channel was closed before the file reception was completed. channel:" + e);
				MetaInfo metaInfo = new MetaInfo(IndigoFileTransferUtil.getMetaDataXmlForFail(headerMap));
				metaInfo.getHeader().put("result", "FAIL");
				resultQueue.offer(metaInfo);
			}
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		log.error("exception Caught " + e);
		// An exception always queues a FAIL, even after a success was already queued; take() still
		// gives the earlier entry first.
		if (resultQueue != null) {
			HashMap<String, String> headerMap = new HashMap<String, String>();
			headerMap.put("MSG", "GalraTor channel closed. channel:" + e);
			MetaInfo metaInfo = new MetaInfo(IndigoFileTransferUtil.getMetaDataXmlForFail(headerMap));
			metaInfo.getHeader().put("result", "FAIL");
			resultQueue.offer(metaInfo);
		}
		super.exceptionCaught(ctx, e);
	}
}
