/*
 * Wraps another SSLSocketFactory and restricts every socket it creates to TLSv1.2. Cipher suites
 * and the actual socket creation are left to the wrapped factory. NetworkFragment installs it for
 * API 16 to 19 connections.
 */
package it.daltevio.tenebra1.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper that enables only TLSv1.2 on the sockets it creates.
 */

public class Tls12SocketFactory extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};

    /**
     * Carries the trust settings of the SSLContext it came from, so those still decide which
     * certificates are accepted.
     */
    final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Every overload delegates and then passes the socket through enableTls, so sockets from any
     * creation path get the same protocol list.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket s = delegate.createSocket(socket, host, port, autoClose);
        enableTls(s);
        return s;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket s = delegate.createSocket(host, port);
        enableTls(s);
        return s;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket s = delegate.createSocket(host, port, localHost, localPort);
        enableTls(s);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = delegate.createSocket(host, port);
        enableTls(s);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket s = delegate.createSocket(address, port, localAddress, localPort);
        enableTls(s);
        return s;
    }

    /**
     * Sockets that are not SSLSocket are returned unchanged. On SSL sockets only TLSv1.2 stays
     * enabled, so a peer without TLSv1.2 fails the handshake.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
