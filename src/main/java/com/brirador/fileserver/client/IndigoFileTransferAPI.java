/*
 * Client entry point that holds one put worker and one get worker and forwards uploads and
 * downloads to them. When a worker has a comma-separated failover list of host:port entries, each
 * call tries the entries in list order, or in shuffled order when random is set. It returns the
 * first success and wraps the last entry's failure if every entry fails. Chunk size, repository
 * and timeouts are pushed down into the workers.
 */
package com.brirador.fileserver.client;

import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFileEvent;
import com.brirador.fileserver.exception.IndigoFileTransferException;

import java.util.Random;

import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndigoFileTransferAPI extends SimpleChannelHandler {
	private Logger log = LoggerFactory.getLogger(IndigoFileTransferAPI.class);
	
	private int chunkSize = 8192;
	/**
	 * ip and port are only stored here. setIp, setPort and setIpPort do not change the address the
	 * workers connect to.
	 */
	private String ip;
	private int port;
	private String repository;
	private ClientFilePutBiz sndBiz;
	private ClientFileGetBiz rcvBiz;
	private IFileEvent event;
	
	private boolean random;
	/**
	 * Passed as the resume flag of every put and get. For downloads, true keeps a partial .ing
	 * file and asks the server to continue from its length.
	 */
	private boolean resume = true;

	/**
	 * This constructor leaves both workers null, so put, get and setRepository need one of the
	 * other constructors.
	 */
	public IndigoFileTransferAPI() {}
	
	public IndigoFileTransferAPI(String ip, int port) {
		sndBiz = new ClientFilePutBiz(ip, port);
		rcvBiz = new ClientFileGetBiz(ip, port);
	}
	
	public IndigoFileTransferAPI(String failover, boolean random) {
		sndBiz = new ClientFilePutBiz(failover);
		rcvBiz = new ClientFileGetBiz(failover);
		
		this.random = random;
	}
	
	/**
	 * The event is set on both workers but not stored in this object's event field.
	 */
	public IndigoFileTransferAPI(String ip, int port, IFileEvent event) {
		this(ip, port);
		sndBiz.setEvent(event);
		rcvBiz.setEvent(event);
	}
	
	public String simpleFilePut(String id, String fileName)
			throws IndigoFileTransferException {
		// Puts default to no compression, and simpleFileGet below does the same.
		return simpleFilePut(id, fileName, false);
	}
	
	public String simpleFilePut(String id, String fileName, boolean compress)
			throws IndigoFileTransferException {
		if (sndBiz.getFailover() != null && !"".equals(sndBiz.getFailover())) {
			String[] iplist = sndBiz.getFailover().split(",");
			if (random) shuffleArray(iplist);
			
			// Example: with "a:1,b:2", if a:1 fails, its error is logged and b:2 is tried. If b:2
			// also fails, that exception is wrapped and thrown. An entry without ':' fails with
			// ArrayIndexOutOfBoundsException and counts as a failed entry. The worker keeps the
			// last ip and port tried.
			for (int i = 0 ; i < iplist.length ; i++) {
				try {
					String[] ipport = iplist[i].split(":");
					sndBiz.setIp(ipport[0]);
					sndBiz.setPort(Integer.parseInt(ipport[1]));
					
					return sndBiz.simpleFilePut(id, fileName, resume, null, compress);
				} catch (Exception e) {
					log.error(e.getMessage());
					
					if (i >= iplist.length - 1) throw new IndigoFileTransferException(e);
				}
			}
		}
		// Reached when there is no failover list, or when splitting the list yields no entries (a
		// list of only commas). The worker's current ip and port are then used.
		return sndBiz.simpleFilePut(id, fileName, resume, null, compress);
	}

	public MetaInfo simpleFileGet(String id, String fileName)
			throws IndigoFileTransferException {
		return simpleFileGet(id, fileName, false);
	}
	
	public MetaInfo simpleFileGet(String id, String fileName, boolean compress)
			throws IndigoFileTransferException {
		if (rcvBiz.getFailover() != null && !"".equals(rcvBiz.getFailover())) {
			String[] iplist = rcvBiz.getFailover().split(",");
			if (random) shuffleArray(iplist);
			for (int i = 0 ; i < iplist.length ; i++) {
				try {
					String[] ipport = iplist[i].split(":");
					rcvBiz.setIp(ipport[0]);
					rcvBiz.setPort(Integer.parseInt(ipport[1]));
					
					return rcvBiz.simpleFileGet(id, fileName, resume, compress);
				} catch (Exception e) {
					log.error(e.getMessage());
					
					if (i >= iplist.length - 1) throw new IndigoFileTransferException(e);
				}
			}
		}
		return rcvBiz.simpleFileGet(id, fileName, resume, compress);
	}

	/**
	 * Fisher–Yates shuffle: walking from the end, each slot swaps with a random index at or below
	 * it, so every order is equally likely.
	 */
	void shuffleArray(String[] ar) {
		Random rnd = new Random();
		for (int i = ar.length - 1; i > 0; i--) {
			int index = rnd.nextInt(i + 1);

			String a = ar[index];
			ar[index] = ar[i];
			ar[i] = a;
		}
	}
	
	public void setIpPort(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Pushed to whichever workers exist. They read it when building the next pipeline's read
	 * buffer and chunked file.
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
		if (sndBiz != null) {sndBiz.setChunkSize(chunkSize);}
		if (rcvBiz != null) {rcvBiz.setChunkSize(chunkSize);}
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRepository() {
		return repository;
	}

	/**
	 * The workers must already exist. The download worker uses this path for its .ing files.
	 */
	public void setRepository(String repository) {
		rcvBiz.setRepository(repository);
		sndBiz.setRepository(repository);
		this.repository = repository;
	}

	public IFileEvent getEvent() {
		return event;
	}

	public void setEvent(IFileEvent event) {
		this.event = event;
	}

	public boolean isResume() {
		return resume;
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}
	
	/**
	 * Applies to downloads only, and takes effect from the next simpleFileGet.
	 */
	public void setReadTimeoutSec(int timeoutSec) {
		if (rcvBiz != null) rcvBiz.setTimeoutSec(timeoutSec);
	}
	
	/**
	 * Applies to uploads only. The galrator.timeout system property still overrides it.
	 */
	public void setWriteTimeoutSec(int timeoutSec) {
		if (sndBiz != null) sndBiz.setTimeoutSec(timeoutSec);
	}

}
