/*
 * Server-side receiver for a put: it appends incoming bytes to repository/id/fileName.ing and
 * renames that file to fileName once the total reaches the announced length. When an event is set,
 * the constructor first writes back a NUL-terminated metadata block describing the existing .ing
 * file, and it starts the count at that file's size so the peer can resume from there. If setup
 * fails, the file is closed and every fileReceive call returns the metadata marked FAIL.
 */
package com.brirador.fileserver.codec;

import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.IndigoFileTransferUtil;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFileEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveFileServerBiz extends  ReceiveFileCompressSupport{
	private Logger log = LoggerFactory.getLogger(ReceiveFileServerBiz.class);
	
	private int loop = 1;
	private int totalByte = 100000;
	private long recvByte = 0;
	/**
	 * The full announced length, compared against a count that may already include the bytes on
	 * disk.
	 */
	private long receiveFileLength = -1;
	private RandomAccessFile raf;
	private MetaInfo metaInfo;
	private String ingExtension = ".ing";
	private String repositoryPath;
	private String originFileName;
	private IFileEvent event;

	
	public ReceiveFileServerBiz(String repositoryPath, MetaInfo metaInfo, IFileEvent event,Channel ch  ) {
		this.metaInfo = metaInfo;
		this.repositoryPath = repositoryPath;
		this.event = event;

		try {
			HashMap<String,String> header=metaInfo.getHeader();
			receiveFileLength = Long.parseLong(header.get("fileLength"));
			
			originFileName = header.get("fileName");
			
			String targetFileName = repositoryPath+File.separator+header.get("id")+File.separator+originFileName;
			String recvingFileName = targetFileName + ingExtension;
			// Both paths must resolve under the repository before any reply, directory or file is
			// made; failure goes to the catch below.
			checkInRepository(targetFileName);
			checkInRepository(recvingFileName);
			
			// The reply and the resume offset depend on an event being set; without one the count
			// starts at 0.
			if(event!=null){
				String metaData=IndigoFileTransferUtil.getMetaDataXmlForGet(metaInfo.getHeader().get("id"),new File(recvingFileName));
				ChannelBuffer bf = ChannelBuffers.dynamicBuffer();
				bf.writeBytes(metaData.getBytes());
				// The NUL ends the reply so the peer's decoder can split off the metadata.
				bf.writeByte(FileBizCode.NULL);
				ch.write(bf);
				// For example, announced 1000 bytes with 300 already in the .ing file: the count
				// starts at 300 and 700 more are needed.
				recvByte=new File(recvingFileName).length();
				event.fileReceivStart(metaInfo);
			}
			
			File parentDir = new File(recvingFileName).getParentFile();
			
			if(!parentDir.exists()){
				parentDir.mkdirs();
			}
			
			
			raf = new RandomAccessFile(new File(recvingFileName), "rw");
			// Appends after any partial data, matching the count taken from the same file's
			// length.
			raf.seek(raf.length());
			 
			if (Boolean.parseBoolean(header.get("compress"))) {
				initCompress();
			}
		} catch (Exception ex) {
			// A file opened before the failure is closed, so fileReceive returns metaInfo at once,
			// marked FAIL.
			log.info(ex.getMessage());
			IndigoFileTransferUtil.closeRandomAccessFile(raf);
			metaInfo.getHeader().put("result", "FAIL");
		}
	}

	public Object fileReceive(ChannelBuffer buffer) throws IOException{
		// Returns at once after a failed setup or after completion, because the file is then
		// closed.
		if (raf == null || !raf.getChannel().isOpen()) {
			return metaInfo;
		}

		// With compression on, cap is the decompressed byte count.
		int cap=this.receiveAndWriteFile(buffer, raf);

		recvByte+=cap;
		
		sizeLogging(recvByte);
		// Null keeps FrameDecoder buffering until the total is reached.
		if(recvByte < receiveFileLength){
			return null;
		}

		log.debug("TOTAL RECEIVE BYTE:"+recvByte);

		// Closed before the rename; an IOException from the rename propagates before the end event
		// and the SUCCESS mark.
		IndigoFileTransferUtil.closeRandomAccessFile(raf);
		
		String destFile=receiveDone();

		if(event!=null){
			event.fileReceiveEnd(metaInfo,destFile);
		}


		metaInfo.getHeader().put("result", "SUCCESS");
		return metaInfo;
	}

	private void sizeLogging(long amount){
		if(amount > totalByte){
			totalByte += 100000*loop;
			loop++;
			log.debug("Receive byte : "+(amount/1000)+"k("+amount+")");
		}
	}

	/**
	 * Receiving after Change filename .ing -> Regular file name
	 */
	private String receiveDone() throws IOException {
		// Rebuilt from the header, which holds the same id and fileName the constructor checked.
		String srcPath=repositoryPath+File.separator+metaInfo.getHeader().get("id")+File.separator+metaInfo.getHeader().get("fileName")+ingExtension;
		String destPath=repositoryPath+File.separator+metaInfo.getHeader().get("id")+File.separator+metaInfo.getHeader().get("fileName");

		File srcFile=new File(srcPath);
		File destFile=new File(destPath);

		// An existing final file is replaced; the delete result is only logged.
		if(destFile.exists()){
			log.info("file name is exist, delete file : "+destFile.delete());
		}

		if (!srcFile.renameTo(destFile)) {
			throw new IOException("File rename failed: " + srcPath);
		}

		log.info("save sucess : " + destPath);
		
		return destPath;
	}
	
	/**
	 * Called on disconnect; leaves the .ing file on disk for a later resume.
	 */
	public void closeRaf(){
		if(raf == null){
			return; 
		}
		IndigoFileTransferUtil.closeRandomAccessFile(raf);
	}

	private void checkInRepository(String path) throws IOException {
		// The trailing separator keeps a sibling such as repo2 from counting as inside repo; paths
		// are compared after canonicalising, so ".." parts are resolved first.
		String base = new File(repositoryPath + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!new File(path).getCanonicalPath().startsWith(base)) {
			throw new IOException("File path is outside the repository: " + path);
		}
	}
	

	
}
