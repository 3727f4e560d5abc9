/*
 * Registers a GalraTorBean in a Spring context with ip, port and repository set as properties. It
 * checks that refreshing the context leaves a server that accepts an upload, and that closing the
 * context stops it listening.
 */
package com.galrator.springsupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brirador.fileserver.TransferTest;
import com.brirador.fileserver.client.IndigoFileTransferAPI;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class GalraTorBeanTest {

	@Test
	void contextStartsTheServerAndClosingItStopsIt(@TempDir Path dir) throws Exception {
		int port = TransferTest.freePort();
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("galraTor", BeanDefinitionBuilder.genericBeanDefinition(GalraTorBean.class)
				.addPropertyValue("ip", "127.0.0.1")
				.addPropertyValue("port", port)
				.addPropertyValue("repository", dir.resolve("repo").toString())
				.getBeanDefinition());
		// No start method is called, so the upload below succeeding shows that refreshing the
		// context brings the server up.
		context.refresh();

		File source = TransferTest.randomFile(dir, "bean.bin", 20000);
		new IndigoFileTransferAPI("127.0.0.1", port).simpleFilePut("doc1", source.getPath());
		// The upload is stored under the repository in a folder named after the id.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(dir.resolve("repo/doc1/bean.bin")));

		context.close();
		// A refused connection shows that the port is no longer bound once close has returned.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}
}
