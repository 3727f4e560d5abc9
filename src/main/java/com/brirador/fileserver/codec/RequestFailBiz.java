/*
 * Marks a request as failed: the constructor tells the optional event listener that a send has
 * started, and failure() sets the header's "result" to FAIL and returns that same MetaInfo.
 */
package com.brirador.fileserver.codec;

import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFileEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestFailBiz {
	private Logger log = LoggerFactory.getLogger(RequestFailBiz.class);
	private IFileEvent event;
	private MetaInfo metaInfo;
	
	public RequestFailBiz(MetaInfo metaInfo,IFileEvent event) {
		this.metaInfo = metaInfo;
		this.event = event;

		if(event != null)
			event.fileSendStart(metaInfo);
	}
	
	
	
	public Object failure() {
		metaInfo.getHeader().put("result", "FAIL");
		
		return metaInfo;
	}
}
