/*
 * Base channel handler for the client side. It holds either one ip and port, or a comma list of
 * host:port entries in failover, plus the local repository, a chunk size of 8192 by default, a
 * logging flag and an optional file event.
 */
package com.brirador.fileserver.client;

import com.brirador.fileserver.event.IFileEvent;

import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * Address, repository and transfer settings shared by the upload and download clients.
 */
class ClientFileBiz extends SimpleChannelHandler {
	protected String ip;
	protected int port;
	protected String repository;
	protected int chunkSize = 8192;
	protected boolean internalLog;
	protected IFileEvent event;
	/** "host:port" entries separated by commas. */
	private String failover;

	public ClientFileBiz(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Leaves ip and port unset. This class only stores the list and never splits it into ip and
	 * port.
	 */
	public ClientFileBiz(String failover) {
		this.failover = failover;
	}

	public String getFailover() {
		return failover;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void setEvent(IFileEvent event) {
		this.event = event;
	}
}
