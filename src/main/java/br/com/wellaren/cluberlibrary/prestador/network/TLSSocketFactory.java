/*
 * Wraps the socket factory of a TLS context that uses the default settings. The two cipher-suite
 * queries pass straight to it. Every createSocket overload also delegates to it, then runs the new
 * socket through enableTLSOnSocket before returning it. The wrapped factory is built once in the
 * constructor and shared by all overloads.
 */
package br.com.wellaren.cluberlibrary.prestador.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for devices before Lollipop, where TLS 1.1 and 1.2 exist but are off by
 * default: every socket it creates has both enabled.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory internalSSLSocketFactory;

	/**
	 * Throws if the platform has no "TLS" context. Passing null key managers, trust managers and
	 * random source to init makes the context use the platform defaults, so server certificates
	 * are checked against the system trust store.
	 */
	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		internalSSLSocketFactory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return internalSSLSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return internalSSLSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket is not connected yet, so its protocols are set before any handshake can
		// start.
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket s. autoClose decides whether closing the TLS
		// socket also closes s.
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Sockets that are not SSLSocket are returned unchanged. setEnabledProtocols replaces the
	 * whole list, so TLS 1.0 and older are turned off, and a server that offers only those fails
	 * the handshake.
	 */
	private Socket enableTLSOnSocket(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
		}
		return socket;
	}
}
