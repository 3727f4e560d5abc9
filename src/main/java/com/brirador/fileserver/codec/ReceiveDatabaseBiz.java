/*
 * Receives a put whose content is not stored in a file: each buffer's bytes go to the event's
 * readCallback and are counted against the header's fileLength. Once the count reaches that
 * length, fileReceiveEnd fires with the header's fileName, and the metadata is returned marked
 * SUCCESS.
 */
package com.brirador.fileserver.codec;

import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFiletoDBEvent;

import java.io.IOException;
import java.util.HashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveDatabaseBiz {
	private Logger log = LoggerFactory.getLogger(ReceiveDatabaseBiz.class);

	private int loop = 1;
	private int totalByte = 100000;
	private long recvByte = 0;
	private long receiveFileLength = -1;
	private MetaInfo metaInfo;
	private IFiletoDBEvent event;
	String fileName="";
	
	public ReceiveDatabaseBiz(MetaInfo metaInfo, IFiletoDBEvent event) {
		this.metaInfo = metaInfo;
		this.event = event;

		if(event!=null){
			event.fileReceivStart(metaInfo);
		}

		HashMap<String,String> header=metaInfo.getHeader();
		
		fileName=header.get("fileName");

		// A missing or non-numeric fileLength makes Long.parseLong throw NumberFormatException out
		// of the constructor.
		receiveFileLength = Long.parseLong(header.get("fileLength"));

	}

	public Object fileReceive(ChannelBuffer buffer) throws IOException {

		// Takes all readable bytes, so any bytes past fileLength in the last buffer are also
		// passed on and counted.
		int cap = buffer.readableBytes();

		byte[] buff=new byte[cap];
		
		buffer.readBytes(buff);

		event.readCallback(buff);
		
	
		
		recvByte += cap;

		sizeLogging(recvByte);

		// Null keeps FrameDecoder waiting; the metadata is returned only once recvByte is at least
		// receiveFileLength.
		if (recvByte < receiveFileLength) {
			return null;
		}

		log.debug("TOTAL RECEIVE BYTE:" + recvByte);

		if (event != null) {
			event.fileReceiveEnd(metaInfo, fileName);
		}

		metaInfo.getHeader().put("result", "SUCCESS");
		return metaInfo;
	}

	/**
	 * Logs at most once per call, with growing thresholds: starting from 100000 the next ones are
	 * 200000, 400000 and 700000, since each step adds 100000 times loop.
	 */
	private void sizeLogging(long amount) {
		if (amount > totalByte) {
			totalByte += 100000 * loop;
			loop++;
			log.debug("Receive byte : " + (amount / 1000) + "k(" + amount + ")");
		}
	}

}
