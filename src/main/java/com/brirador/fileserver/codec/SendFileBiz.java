/*
 * Sends a requested repository file back over a Netty channel, resuming from an offset. The
 * constructor builds the path repository/id/fileName from the request header, rejects paths
 * outside the repository, opens the file and seeks to the offset in header "fileLength", and
 * stores any error in header "MSG". fileSend is called afterwards and checks whether that file is
 * still open to decide what to send. If it is not, only a FAIL metadata reply goes out. Otherwise
 * a PUT metadata reply is sent, followed by the file content from the offset, in compressed chunks
 * when header "compress" is true. Header "result" ends as FAIL or SUCCESS.
 */
package com.brirador.fileserver.codec;

import com.brirador.fileserver.comm.FileBizCode;
import com.brirador.fileserver.comm.IndigoFileTransferUtil;
import com.brirador.fileserver.comm.MetaInfo;
import com.brirador.fileserver.event.IFileEvent;
import com.brirador.fileserver.exception.IndigoFileTransferException;
import com.brirador.fileserver.handler.stream.ChunkedCompressFile;

import java.io.File;
import java.io.RandomAccessFile;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendFileBiz {

	private Logger log = LoggerFactory.getLogger(SendFileBiz.class);

	private String repositoryPath;
	private IFileEvent event;
	/**
	 * Default only; the constructor always overwrites it with its chunkSize argument.
	 */
	private int chunkSize = 8192;

	private MetaInfo metaInfo;
	private RandomAccessFile raf;
	private File targetFile;
	private boolean useCompress = false;

	public SendFileBiz(String repositoryPath, MetaInfo metaInfo, IFileEvent event, int chunkSize) {
		this.repositoryPath = repositoryPath;
		this.metaInfo = metaInfo;
		this.event = event;
		this.chunkSize = chunkSize;

		// Example: repository "/data", id "a1", fileName "x.txt" gives "/data/a1/x.txt".
		String filePathName = repositoryPath + File.separator + metaInfo.getHeader().get("id")
				+ File.separator + metaInfo.getHeader().get("fileName");

		try {
			if (event != null) {
				event.fileSendStart(metaInfo);
			}
			log.debug(metaInfo.toString());
			targetFile = new File(filePathName);
			// An id such as "../other" resolves outside the repository, so this throws before the
			// file is opened and raf stays null.
			if (!isInsideDirectory(new File(repositoryPath + File.separator), targetFile)) {
				throw new IndigoFileTransferException("Request File is outside the repository.");
			}
			raf = new RandomAccessFile(targetFile, "r");
			// The header's "fileLength" is the start offset; a missing or non-numeric value throws
			// NumberFormatException, which the catch below records in MSG.
			raf.seek(Long.parseLong(metaInfo.getHeader().get("fileLength")));
			
			// parseBoolean yields false for null or any text other than "true" (any case).
			useCompress = Boolean.parseBoolean(metaInfo.getHeader().get("compress"));
		} catch (Exception e) {
			metaInfo.getHeader().put("MSG", e.getMessage());
			log.info(e.getMessage(),e);
			// A file opened before the failure is closed, so fileSend replies FAIL.
			IndigoFileTransferUtil.closeRandomAccessFile(raf);
		}
	}

	public Object fileSend(Channel channel) throws Exception {
		String filePathName = repositoryPath + File.separator + metaInfo.getHeader().get("id")
				+ File.separator + metaInfo.getHeader().get("fileName");

		ChannelFuture writeFuture;

		// A null or closed raf means the constructor failed, so the FAIL XML carrying MSG is
		// written and no content follows; the method returns without throwing.
		if (raf == null || !raf.getChannel().isOpen()) {
			metaInfo.getHeader().put("result", "FAIL");
			String metaData = IndigoFileTransferUtil.getMetaDataXmlForFail(metaInfo.getHeader());
			ChannelBuffer bf = ChannelBuffers.dynamicBuffer();
			bf.writeBytes(metaData.getBytes());
			bf.writeByte(FileBizCode.NULL);
			channel.write(bf);
			return metaInfo;
		}

		File file = new File(filePathName);

		// The path is rebuilt from the current repositoryPath, so a value changed through
		// setRepositoryPath after construction is also checked.
		if (!isInsideDirectory(new File(repositoryPath + File.separator), file)) {
			metaInfo.getHeader().put("result", "FAIL");
			throw new IndigoFileTransferException("Request File is outside the repository.");
		}

		// Result is set to FAIL before throwing so the caller's header shows the failure.
		if (!file.exists()) {
			log.debug("FileNotFound");
			metaInfo.getHeader().put("result", "FAIL");
			throw new IndigoFileTransferException("Request File isn't found.[" + filePathName + "]");
		}

		// The reply reports the full file length, not the remaining bytes.
		String metaData = IndigoFileTransferUtil.getMetaDataXmlForPut(metaInfo.getHeader().get("id"),
				file,useCompress);

		ChannelBuffer bf = ChannelBuffers.dynamicBuffer();

		// metadata XML is terminated by a zero byte
		bf.writeBytes(metaData.getBytes());
		bf.writeByte(FileBizCode.NULL);

		channel.write(bf);

		// Example: a 10000-byte file with fileLength "4000" sends 6000 bytes, from byte 4000 to
		// 9999, in pieces of at most chunkSize.
		long offset = Long.parseLong(metaInfo.getHeader().get("fileLength"));
		ChunkedFile cFile = null;

		if(useCompress) {
			log.info("Use data compress.");
			cFile = new ChunkedCompressFile(new RandomAccessFile(file, "r"), 
					offset
					, file.length() - offset, chunkSize);
		}else {
			cFile = new ChunkedFile(new RandomAccessFile(file, "r")
			, offset
			, file.length() - offset, chunkSize);
		}

		// The write is asynchronous, so the listener below runs when the chunked transfer
		// completes.
		writeFuture = channel.write(cFile);

		writeFuture.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) {
				// Closes the raf opened in the constructor; OK is logged when that close raises no
				// error.
				boolean isClose = IndigoFileTransferUtil.closeRandomAccessFile(raf);

				if (isClose)
					log.info("FILE SEND OK:" + targetFile.getAbsolutePath());
				else
					log.info("FILE SEND Fail:" + targetFile.getAbsolutePath());
			}
		});

		// fileSendEnd and SUCCESS happen once the writes are queued, before the listener has run.
		if (event != null)
			event.fileSendEnd(metaInfo);

		metaInfo.getHeader().put("result", "SUCCESS");

		return metaInfo;
	}
	
	

	/**
	 * Appending the separator keeps "/data/repo2/x" from matching base "/data/repo"; the base
	 * directory itself also fails, since "/data/repo" does not start with "/data/repo/".
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws java.io.IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Takes effect only for chunk files created by a later fileSend call.
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

}
