/*
 * Runs the file server on ip:port. start binds a Netty NIO server whose connection pipelines come
 * from GalraTorPipelineFactory, given the repository, a chunk size of 8192 and a single
 * SimpleEvent instance. stop closes the listening channel and releases the server's resources.
 * stop uses the bootstrap and channel that only start assigns, so it must be called after start.
 */
package com.brirador.fileserver;

import com.brirador.fileserver.event.SimpleEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file server: takes uploads into <repository>/<id>/<fileName> and serves downloads from there.
 */
public class GalraTor {
	private static final Logger log = LoggerFactory.getLogger(GalraTor.class);

	private String ip;
	private int port;
	private String repository;
	private ServerBootstrap bootstrap;
	private Channel serverChannel;

	public GalraTor(String ip, int port, String repository) {
		this.ip = ip;
		this.port = port;
		this.repository = repository;
	}

	public void start() {
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new GalraTorPipelineFactory(repository, 8192, false, new SimpleEvent()));
		// bind returns the listening channel. Keeping it lets stop close just that channel and
		// wait for the close.
		serverChannel = bootstrap.bind(new InetSocketAddress(ip, port));
		log.info("GalraTor listening on " + ip + ":" + port);
	}

	public void stop() {
		serverChannel.close().awaitUninterruptibly();
		// Runs after the close has completed, and shuts down the two cached thread pools handed to
		// the channel factory.
		bootstrap.releaseExternalResources();
		log.info("GalraTor stopped : " + ip + ":" + port);
	}
}
