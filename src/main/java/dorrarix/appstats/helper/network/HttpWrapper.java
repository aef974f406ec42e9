package dorrarix.appstats.helper.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds the HttpClient that store pages are read with, over http and https. Over https it checks
 * the server certificate and host name.
 */
public class HttpWrapper {

	public static HttpClient wrapClient() throws Exception {
		SSLContext sslContext = SSLContexts.createDefault();
		// The https factory is set in a registry of its own, because the client's default one
		// (SSLConnectionSocketFactory) reads host name verifiers that Android's own older
		// org.apache.http classes replace on the device.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new HostCheckingSocketFactory(sslContext.getSocketFactory()))
				.build();
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
	}

	/**
	 * Connects a plain socket, then lays TLS over it and checks the host name.
	 */
	static class HostCheckingSocketFactory implements LayeredConnectionSocketFactory {

		private final SSLSocketFactory mSocketFactory;

		HostCheckingSocketFactory(SSLSocketFactory socketFactory) {
			mSocketFactory = socketFactory;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket sslSocket = (SSLSocket) mSocketFactory.createSocket(socket, target, port, true);
			sslSocket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
				sslSocket.close();
				throw new SSLPeerUnverifiedException("Host name " + target + " does not match the certificate");
			}
			return sslSocket;
		}
	}
}
