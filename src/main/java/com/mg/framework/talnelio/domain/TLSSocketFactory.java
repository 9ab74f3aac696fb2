/*
 * Every createSocket form asks the wrapped factory for the socket and passes it through enableTLS
 * before returning it, so all sockets this factory hands out get the same protocol step. The two
 * cipher suite queries go straight to the wrapped factory and change nothing.
 */
package com.mg.framework.talnelio.domain;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the default TLS context that also enables TLSv1.2 on the sockets it makes,
 * which older devices support but leave off.
 */
public class TLSSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context fall back to the
		// platform's defaults for each of them.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket gets its protocols set before connect, which is still in time for
		// the handshake.
		return enableTLS(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This layered form wraps an already connected plain socket; autoClose decides whether
		// closing the TLS socket also closes s.
		return enableTLS(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTLS(Socket socket) {
		// Only SSL sockets are changed; any other socket comes back as it was.
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			// The LinkedHashSet keeps the enabled protocols in their order and drops a duplicate,
			// so adding TLSv1.2 when it is already on changes nothing. Example: enabled [TLSv1]
			// and supported [TLSv1, TLSv1.1, TLSv1.2] give [TLSv1, TLSv1.2], and TLSv1.1 stays
			// off.
			Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(ssl.getEnabledProtocols()));
			// setEnabledProtocols throws IllegalArgumentException for a protocol the socket does
			// not support, so TLSv1.2 is added only when it is listed as supported.
			if (Arrays.asList(ssl.getSupportedProtocols()).contains("TLSv1.2"))
				protocols.add("TLSv1.2");
			ssl.setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}
}
