/*
 * Runs a TCP relay. start() listens on localPort, on localHost only when one is given. The
 * pipeline from HexDumpProxyPipelineFactory forwards each connection to remoteHost:remotePort
 * using client channels from cf. Both channel factories share one cached thread pool. stop()
 * releases both factories.
 */
package com.brirador.fileserver.proxy;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public final class HexDumpProxy {

	private static final Logger log = Logger.getLogger(HexDumpProxy.class);

	private String localHost;
	private int localPort;
	private String remoteHost;
	private int remotePort;
	ServerBootstrap bootstrap;
	ClientSocketChannelFactory cf;

	public HexDumpProxy(int localPort, String remoteHost, int remotePort) {
		this(null, localPort, remoteHost, remotePort);
	}

	public HexDumpProxy(String localHost, int localPort, String remoteHost, int remotePort) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public void start() {

		log.info("Proxying *:" + localPort + " to " + remoteHost + ':' + remotePort + " ...");

		// Configure the bootstrap.
		Executor executor = Executors.newCachedThreadPool();
		// The same executor serves as the boss and worker pool for both the server factory and the
		// client factory.
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));

		cf = new NioClientSocketChannelFactory(executor, executor);

		// Set up the pipeline factory.
		bootstrap.setPipelineFactory(new HexDumpProxyPipelineFactory(cf, remoteHost, remotePort));

		// Start up the server.
		if (localHost != null) {
			// A given localHost binds to that address only; otherwise the wildcard address is
			// used. The log line prints * in both cases.
			bootstrap.bind(new InetSocketAddress(localHost, localPort));		
		} else {
			bootstrap.bind(new InetSocketAddress(localPort));
		}
	}
	
	public void stop() {
		// bootstrap and cf are only assigned in start(), so calling stop() before start() throws a
		// NullPointerException.
		bootstrap.releaseExternalResources();
		cf.releaseExternalResources();
	}
}
