/*
 * Checks how MetaInfo reads the action, the id and the result from its metaHeader XML. A header
 * built for a PUT reports neither success nor failure. It reports success once a result of SUCCESS
 * is in its header map, and a FAIL result reads as failure only.
 */
package com.brirador.fileserver.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

public class MetaInfoTest {

	@Test
	void actionSuccessAndFailureAreReadFromTheHeader() throws Exception {
		MetaInfo put = new MetaInfo(IndigoFileTransferUtil.getMetaDataXmlForPut("doc1", new File("a.bin")));
		assertEquals("PUT", put.getAction());
		assertEquals("doc1", put.getHeader().get("id"));
		assertFalse(put.isSuccess());
		assertFalse(put.isFailure());

		// isSuccess reads the same map that getHeader returns, so putting the result here is
		// enough to change its answer.
		put.getHeader().put("result", "SUCCESS");
		assertTrue(put.isSuccess());
		assertFalse(put.isFailure());

		MetaInfo fail = new MetaInfo("<root><metaHeader><action>FAIL</action><result>FAIL</result></metaHeader></root>");
		assertEquals("FAIL", fail.getAction());
		assertTrue(fail.isFailure());
		assertFalse(fail.isSuccess());
	}
}
