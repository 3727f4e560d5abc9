/*
 * Callbacks a file transfer reports to: the start and end of each receive or send, given that
 * transfer's MetaInfo.
 */
package com.brirador.fileserver.event;

import com.brirador.fileserver.comm.MetaInfo;

import java.io.File;

public interface IFileEvent
{
	public void fileReceivStart( MetaInfo metaInfo ) ;
	
	public void fileReceiveEnd( MetaInfo metaInfo, String path );
	
	public void fileSendStart( MetaInfo metaInfo ) ;
	
	public void fileSendEnd( MetaInfo metaInfo );
	
	public void fileSendEnd( MetaInfo metaInfo, File file );
}
