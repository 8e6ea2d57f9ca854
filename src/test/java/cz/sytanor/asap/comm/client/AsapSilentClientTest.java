/*
 * Sends one request through the silent client to a one-shot server thread on the loopback
 * interface and checks both ends. The server parses the request, hands it to the test thread, and
 * answers success with the received version plus "-new". The second test expects a refused
 * connection to come back as a connection_error state rather than as an exception.
 */
package cz.sytanor.asap.comm.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** A request written the way the app writes it, read as a server reads it, and the server's answer. */
public class AsapSilentClientTest {

	@Test
	public void requestReachesServerAndAnswerComesBack() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final AtomicReference<AsapContext> received = new AtomicReference<AsapContext>();
		Thread serverThread = new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					AsapContext context = new AsapContext();
					context.readFromOIS(in, true);
					received.set(context);
					AsapResult result = new AsapResult().setState(AsapState.success);
					// Echoing the received version as "1.0-new" proves the value went from client
					// to server and back.
					result.addStringParam(AsapParam.ASAP_NEW_VERSION, context.getStringParam(AsapParam.ASAP_VER, "") + "-new");
					result.writeToOOS(socket.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		serverThread.start();

		StringBuilder longValue = new StringBuilder();
		// 70000 characters exceed 65535, the largest count 16 bits can hold, so a long string is
		// covered; character i is 'a' plus i mod 26.
		for (int i = 0; i < 70000; i++) {
			longValue.append((char) ('a' + i % 26));
		}
		byte[] photo = new byte[] { 0, -1, 7, -128, 127 };
		AsapSilentClient client = new AsapSilentClient(12L, "uuid-1").setHostName("127.0.0.1").setPushPort(server.getLocalPort());
		AsapContext context = new AsapContext();
		context.addStringParam(AsapParam.ASAP_VER, "1.0");
		context.addStringParam(AsapParam.ADDITIONAL_STATE_DATA, longValue.toString());
		context.addBytesParam(AsapParam.Documentation_contentBytes, photo);
		// 1234567890123 is above the int maximum of 2147483647, so a long cut down to an int would
		// fail the check.
		context.addLongParam(AsapParam.ACTION_ID, 1234567890123L);
		AsapResult result = client.doCheckAppVersion(context);
		// Waiting for the server thread means received is set before it is read here, unless five
		// seconds pass first.
		serverThread.join(5000);
		server.close();

		assertEquals(AsapState.success, result.getState());
		assertEquals("1.0-new", result.getStringParam(AsapParam.ASAP_NEW_VERSION, null));
		AsapContext atServer = received.get();
		assertEquals(AsapCommandEnum.check_app_version, atServer.getCommand().getCommandEnum());
		assertEquals("uuid-1:12", atServer.getClientID());
		assertEquals(longValue.toString(), atServer.getStringParam(AsapParam.ADDITIONAL_STATE_DATA, null));
		assertArrayEquals(photo, atServer.getBytesParam(AsapParam.Documentation_contentBytes));
		assertEquals(1234567890123L, atServer.getLongParam(AsapParam.ACTION_ID, 0));
	}

	@Test
	public void refusedConnectionIsAFailure() throws Exception {
		// Binding and then closing the socket gives a port that nothing listens on.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = closed.getLocalPort();
		closed.close();
		AsapResult result = new AsapSilentClient(-1L, "x").setHostName("127.0.0.1").setPushPort(port).doPing(new AsapContext());
		assertEquals(AsapState.connection_error, result.getState());
	}
}
