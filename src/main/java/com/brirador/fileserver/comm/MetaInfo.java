package com.brirador.fileserver.comm;

import java.util.HashMap;

/**
 * One transfer header, read from the children of /root/metaHeader. The header map is live:
 * callers put "result", "fileLength" and "MSG" into it.
 */
public class MetaInfo {
	private HashMap<String, String> header;

	public MetaInfo(String xml) throws Exception {
		header = IndigoFileTransferUtil.getHashMapFromXmlNode(xml, "/root/metaHeader");
	}

	public HashMap<String, String> getHeader() {
		return header;
	}

	public String getAction() {
		return header.get(FileBizCode.TAG_ACTION);
	}

	public boolean isSuccess() {
		return FileBizCode.SUCCESS.equals(header.get(FileBizCode.TAG_RESULT));
	}

	public boolean isFailure() {
		return FileBizCode.FAIL.equals(header.get(FileBizCode.TAG_RESULT));
	}

	@Override
	public String toString() {
		return "MetaInfo" + header;
	}
}
