package com.brirador.fileserver.event;

import com.brirador.fileserver.comm.MetaInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IFileEvent that only logs each transfer start and end with its MetaInfo and does nothing else.
 */
public class SimpleEvent implements IFileEvent {
	private Logger log = LoggerFactory.getLogger(SimpleEvent.class);

	
	@Override
	public void fileReceivStart(MetaInfo meta) {
		log.info("File Receive Start : " + meta);
	}

	@Override
	public void fileReceiveEnd(MetaInfo meta,String file) {
		log.info("File Receive Done : " + meta);
	}

	@Override
	public void fileSendStart(MetaInfo meta) {
		log.info("File Send Start : " + meta);
	}

	@Override
	public void fileSendEnd(MetaInfo meta) {
		log.info("File Send Done : " + meta);
	}

}
