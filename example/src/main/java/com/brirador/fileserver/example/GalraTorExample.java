package com.brirador.fileserver.example;

import com.brirador.fileserver.IndigoFiletoDBServerPipelineFactory;
import com.brirador.fileserver.client.IndigoFileTransferAPI;
import com.brirador.fileserver.event.SimpleDBEvent;
import com.brirador.fileserver.exception.IndigoFileTransferException;
import com.brirador.fileserver.proxy.HexDumpProxy;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Executors;

import org.h2.jdbcx.JdbcDataSource;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Runs each part of the project from the command line:
 * <pre>
 * server   &lt;context.xml&gt;
 * put      &lt;address&gt; &lt;id&gt; &lt;file&gt; [compress]
 * get      &lt;address&gt; &lt;id&gt; &lt;fileName&gt; &lt;repository&gt; [compress]
 * dbserver &lt;ip&gt; &lt;port&gt; &lt;repository&gt; &lt;jdbcUrl&gt;
 * proxy    &lt;localPort&gt; &lt;remoteHost&gt; &lt;remotePort&gt;
 * </pre>
 * address is "host:port" or a comma list of them, tried in order.
 */
public class GalraTorExample {

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		try {
			switch (command) {
			case "server":
				FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(args[1]);
				// Closing the context on the way out lets GalraTorBean stop the server.
				context.registerShutdownHook();
				Thread.currentThread().join();
				break;
			case "put":
				IndigoFileTransferAPI putApi = new IndigoFileTransferAPI(args[1], false);
				System.out.println("stored at " + putApi.simpleFilePut(args[2], args[3], isCompress(args, 4)));
				System.exit(0);
				break;
			case "get":
				IndigoFileTransferAPI getApi = new IndigoFileTransferAPI(args[1], false);
				getApi.setRepository(args[4]);
				System.out.println(getApi.simpleFileGet(args[2], args[3], isCompress(args, 5)));
				System.exit(0);
				break;
			case "dbserver":
				dbServer(args[1], Integer.parseInt(args[2]), args[3], args[4]);
				Thread.currentThread().join();
				break;
			case "proxy":
				HexDumpProxy proxy = new HexDumpProxy(Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
				proxy.start();
				Runtime.getRuntime().addShutdownHook(new Thread(proxy::stop));
				Thread.currentThread().join();
				break;
			default:
				System.err.println("usage: server <context.xml> | put <address> <id> <file> [compress]"
						+ " | get <address> <id> <fileName> <repository> [compress]"
						+ " | dbserver <ip> <port> <repository> <jdbcUrl> | proxy <localPort> <remoteHost> <remotePort>");
				System.exit(2);
			}
		} catch (IndigoFileTransferException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static boolean isCompress(String[] args, int index) {
		return args.length > index && "compress".equals(args[index]);
	}

	/**
	 * Creates STREAM_INS in the H2 database at jdbcUrl and binds a file-to-database server on
	 * ip:port that hands each connection its own SimpleDBEvent.
	 */
	public static ServerBootstrap dbServer(String ip, int port, String repository, String jdbcUrl) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(jdbcUrl);
		try (InputStream in = GalraTorExample.class.getResourceAsStream("/stream_ins.sql");
				Connection conn = ds.getConnection();
				Statement st = conn.createStatement()) {
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new IndigoFiletoDBServerPipelineFactory(repository, 8192, false, () -> {
			SimpleDBEvent event = new SimpleDBEvent();
			event.setDataSource(ds);
			return event;
		}));
		bootstrap.bind(new InetSocketAddress(ip, port));
		return bootstrap;
	}
}
