package com.brirador.fileserver.proxy;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Gives each accepted connection a handler that opens its own connection to remoteHost:remotePort
 * and relays the bytes both ways, logging each buffer as a hex dump.
 */
public class HexDumpProxyPipelineFactory implements ChannelPipelineFactory {

	private static final Logger log = Logger.getLogger(HexDumpProxyPipelineFactory.class);

	private final ClientSocketChannelFactory cf;
	private final String remoteHost;
	private final int remotePort;

	public HexDumpProxyPipelineFactory(ClientSocketChannelFactory cf, String remoteHost, int remotePort) {
		this.cf = cf;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public ChannelPipeline getPipeline() throws Exception {
		return Channels.pipeline(new InboundHandler());
	}

	/**
	 * The accepted side: opens the connection to the remote host and relays to it.
	 */
	private class InboundHandler extends RelayHandler {
		InboundHandler() {
			super(null, ">>");
		}

		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			final Channel inbound = e.getChannel();
			// Nothing is read from the client until the remote side is connected.
			inbound.setReadable(false);

			ClientBootstrap cb = new ClientBootstrap(cf);
			cb.getPipeline().addLast("handler", new RelayHandler(inbound, "<<"));
			ChannelFuture f = cb.connect(new InetSocketAddress(remoteHost, remotePort));
			peer = f.getChannel();
			f.addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) {
					if (future.isSuccess()) {
						inbound.setReadable(true);
					} else {
						log.error("Proxy cannot connect to " + remoteHost + ":" + remotePort, future.getCause());
						inbound.close();
					}
				}
			});
		}
	}

	/**
	 * Writes what one side receives to its peer, and closes the peer when this side closes.
	 */
	private static class RelayHandler extends SimpleChannelUpstreamHandler {
		protected volatile Channel peer;
		private final String direction;

		RelayHandler(Channel peer, String direction) {
			this.peer = peer;
			this.direction = direction;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			ChannelBuffer msg = (ChannelBuffer) e.getMessage();
			log.info(direction + " " + msg.readableBytes() + " bytes\n" + ChannelBuffers.hexDump(msg));
			peer.write(msg);
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			closeOnFlush(peer);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			log.error("Proxy error " + direction, e.getCause());
			closeOnFlush(e.getChannel());
		}
	}

	/**
	 * Closes the channel once everything written to it so far has gone out.
	 */
	private static void closeOnFlush(Channel ch) {
		if (ch != null && ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
