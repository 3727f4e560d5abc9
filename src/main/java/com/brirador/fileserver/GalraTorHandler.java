package com.brirador.fileserver;

import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.MetaInfo;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler that closes the connection once a put is reported as succeeded or failed and
 * logs upload progress in widening steps.
 */
public class GalraTorHandler extends SimpleChannelUpstreamHandler {
	private static final Logger log = LoggerFactory.getLogger(GalraTorHandler.class);

	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		log.info("server connected : " + e);
	}
	
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
	throws Exception {
		log.info("server closed : " + e);
	}
	
	/**
	 * The decoder placed before this handler must emit MetaInfo objects, or this cast throws.
	 * After a successful put the server closes the channel, which is what releases the client's
	 * wait on the close future. A failed put is closed too, so the client does not wait for it.
	 */
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		MetaInfo info = (MetaInfo) e.getMessage();
		if (FileBizCode.isActionPut(info.getAction())) {
			if ((info.isSuccess() || info.isFailure()) && e.getChannel().isConnected()) {
				e.getChannel().close().addListener(
					new ChannelFutureListener() {
						public void operationComplete(ChannelFuture future) {
							log.debug("closed ok");
						}
					}
				);
			}
		} else {
			log.debug(info.toString());
		}
	}
	
	private int loop = 1;
	private int total = 100000;
	private long sendBytes;
	private long metaLength;
	
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
			throws Exception {
		this.sendBytes += e.getWrittenAmount();
		logging(this.sendBytes);
	}

	/**
	 * Logs at most once per write. Thresholds grow by 100000 × loop: 100000, 200000, 400000,
	 * 700000, 1100000 bytes.
	 */
	private void logging(long amount) {
		if (amount > total){
			total = total + 100000 * loop;
			loop = loop + 1;
			log.info("sending:" + amount / 1000 + "k(" + amount + ")");
		}
	}

	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		log.error("GalraTorHandler exceptionCaught" , e.getCause());
		if (e.getChannel().isConnected()) {
			e.getChannel().close().awaitUninterruptibly();
			log.info("Exception raised : disconnect");
		}
	}
}
