package com.brirador.fileserver.event;

import com.brirador.fileserver.comm.MetaInfo;

import java.io.File;

import javax.sql.DataSource;

/**
 * A file event that receives the upload's payload in pieces through readCallback, to store it in
 * the database that ds leads to.
 */
public abstract class IFiletoDBEvent implements IFileEvent {
	protected DataSource ds;

	public void setDataSource(DataSource ds) {
		this.ds = ds;
	}

	public abstract void readCallback(byte[] buff);

	@Override
	public void fileSendEnd(MetaInfo metaInfo, File file) {
		fileSendEnd(metaInfo);
	}
}
