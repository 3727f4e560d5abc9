/*
 * Logs each transfer callback through commons-logging. At the end of a send that names a file, it
 * can also delete that file when the transfer header asks for it.
 */
package com.brirador.fileserver.event;

import com.brirador.fileserver.comm.MetaInfo;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleEvent implements IFileEvent
{
	private Log log = LogFactory.getLog( SimpleEvent.class);

	@Override
	public void fileReceivStart( MetaInfo metaInfo )
	{
		log.info( "File Receive Start : " + metaInfo );
	}
	
	@Override
	public void fileReceiveEnd( MetaInfo metaInfo, String path )
	{
		log.info( "File Receive Done : " + metaInfo );
	}
	
	@Override
	public void fileSendStart( MetaInfo metaInfo )
	{
		log.info( "File Send Start : " + metaInfo );
	}
	@Override
	public void fileSendEnd( MetaInfo metaInfo )
	{
		
		log.info(metaInfo.getHeader());
		log.info( "File Send Done : " + metaInfo );
	}

	@Override
	public void fileSendEnd(MetaInfo metaInfo,File file) {
		log.info(metaInfo.getHeader());
		log.info( "delete File name : " + file.getName() );
		HashMap<String,String> header = metaInfo.getHeader();
		String delete = header.get("delete");
		// Deletion happens only when the header maps delete to exactly the lowercase string true.
		// A missing key gives null, which equals rejects, so the file stays.
		if("true".equals(delete)){
			log.info("delete poccess true");
			// The existence check comes first, so a file that has already been removed is skipped.
			if(file.exists())
				file.delete();
		}
		log.info( "File Send Done : " + metaInfo );
	}
}
