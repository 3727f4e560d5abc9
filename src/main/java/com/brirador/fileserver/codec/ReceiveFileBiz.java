/*
 * Client-side receiver for a put: it writes incoming bytes into repository/id/fileName.ing and
 * renames that file to fileName when all bytes are in. The transfer resumes, because an existing
 * .ing file is opened for appending, and the header's fileLength is replaced by the bytes already
 * on disk. Unless recvSize was given, the first fileReceive call writes that header back to the
 * peer and writes no data. If setup fails, every call returns the metadata marked FAIL.
 */
package com.brirador.fileserver.codec;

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

public class ReceiveFileBiz extends ReceiveFileCompressSupport {
	private Logger log = LoggerFactory.getLogger(ReceiveFileBiz.class);

	private int loop = 1;
	private int totalByte = 100000;
	private long recvByte = 0;
	private long receiveFileLength = -1;
	/**
	 * Null or closed once the constructor fails or the file is complete, and fileReceive checks
	 * this before doing anything else.
	 */
	private RandomAccessFile raf;
	private MetaInfo metaInfo;
	private String ingExtension = ".ing";
	private String repositoryPath;
	private IFileEvent event;
	/**
	 * Set after the reply is written, so the reply goes out at most once.
	 */
	private MetaInfo data = null;
    private String recvSize;
	
	public ReceiveFileBiz(String repositoryPath, MetaInfo metaInfo, IFileEvent event,String recvSize) {
		this.metaInfo = metaInfo;
		this.repositoryPath = repositoryPath;
		this.event = event;
		try {
			if(event!=null){
				event.fileReceivStart(metaInfo);
			}

			HashMap<String,String> header=metaInfo.getHeader();

			// Read before the header's fileLength is overwritten below, so this is the full size
			// the peer announced.
			receiveFileLength = Long.parseLong(header.get("fileLength"));

			String tmpFileName=repositoryPath+File.separator+header.get("id")+File.separator+header.get("fileName")+ingExtension;
			// Both the final and the .ing path must resolve under the repository before any
			// directory or file is made; an escaping id or fileName throws and the catch marks the
			// transfer FAIL.
			checkInRepository(repositoryPath+File.separator+header.get("id")+File.separator+header.get("fileName"));
			checkInRepository(tmpFileName);
			
			File parentDir = new File(tmpFileName).getParentFile();
			if(!parentDir.exists()){
				parentDir.mkdirs();
			}
	
			
			// Mode "rw" creates the file if it is absent and keeps any existing bytes.
			raf = new RandomAccessFile(new File(tmpFileName), "rw");

			// For example, announced length 1000 with 300 bytes already in the .ing file: the
			// header now says 300 and receiveFileLength becomes 700.
			metaInfo.getHeader().put("fileLength", String.valueOf(raf.length()));
			
			receiveFileLength -= raf.length();
			// Writes go after the partial data already on disk.
			raf.seek(raf.length());
			this.recvSize=recvSize;
			
			// Boolean.parseBoolean accepts "true" in any case; any other value or a missing key
			// leaves compression off.
			if (Boolean.parseBoolean(header.get("compress"))) {
				initCompress();
			}
		} catch (Exception ex) {
			// A file opened before the failure is closed, so fileReceive returns metaInfo at its
			// open check, marked FAIL with the reason.
			log.info(ex.getMessage());
			IndigoFileTransferUtil.closeRandomAccessFile(raf);
			metaInfo.getHeader().put("result", "FAIL");
			metaInfo.getHeader().put("msg", ex.getMessage());
		}
	}

	public Object fileReceive(ChannelBuffer buffer, Channel channel) throws IOException {
		if (raf == null || !raf.getChannel().isOpen()) {
			return metaInfo;
		}
		// Returns the metadata without writing data; any file bytes come in on later calls.
		if (data == null && recvSize==null) {
			
			
			String metaData=IndigoFileTransferUtil.getMetaDataXmlForPutRtn(metaInfo.getHeader());
			ChannelBuffer bf = ChannelBuffers.dynamicBuffer();
			bf.writeBytes(metaData.getBytes());
			channel.write(bf);
			data = metaInfo;

			log.debug(data.toString());
			return metaInfo;
		}
		
		// With compression, cap counts the decompressed bytes, so receiveFileLength is measured in
		// uncompressed bytes.
		int cap=this.receiveAndWriteFile(buffer, raf);

		recvByte+=cap;
		
		sizeLogging(recvByte);
		if(recvByte < receiveFileLength){
			return null;
		}

		log.debug("TOTAL RECEIVE BYTE:"+recvByte);

		// The file is closed before the rename, and the closed channel makes any later call return
		// at the open check.
		IndigoFileTransferUtil.closeRandomAccessFile(raf);
		
		// An IOException from the rename propagates, so no end event is fired and no SUCCESS is
		// set.
		String destFile=receiveDone();

		if(event!=null){
			event.fileReceiveEnd(metaInfo,destFile);
		}


		metaInfo.getHeader().put("result", "SUCCESS");
		return metaInfo;
	}

	private void sizeLogging(long amount){
		if(amount>totalByte){
			totalByte +=100000*loop;
			loop++;
			log.debug("Receive byte : "+(amount/1000)+"k("+amount+")");
		}
	}

	/**
	 * Receiving after Change filename .ing -> Regular file name
	 */
	private String receiveDone() throws IOException {
		String srcPath=repositoryPath+File.separator+metaInfo.getHeader().get("id")+File.separator+metaInfo.getHeader().get("fileName")+ingExtension;
		String destPath=repositoryPath+File.separator+metaInfo.getHeader().get("id")+File.separator+metaInfo.getHeader().get("fileName");

		File srcFile=new File(srcPath);
		File destFile=new File(destPath);

		// A file already at the final name is replaced; the delete result is only logged.
		if(destFile.exists()){
			log.info("file name is exist, delete file : "+destFile.delete());
		}

		if (!srcFile.renameTo(destFile)) {
			throw new IOException("File rename failed: " + srcPath);
		}

		log.info("save sucess : " + destPath);
		return destPath;
	}

	public void closeRaf(){
		if(raf == null){
			return;
		}
		IndigoFileTransferUtil.closeRandomAccessFile(raf);
	}

	private void checkInRepository(String path) throws IOException {
		// The separator is appended after canonicalising, so a sibling such as repo2 does not pass
		// as inside repo; for example, with repository /data/repo, the path /data/repo/../x
		// resolves to /data/x and throws.
		String base = new File(repositoryPath + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!new File(path).getCanonicalPath().startsWith(base)) {
			throw new IOException("File path is outside the repository: " + path);
		}
	}

}
