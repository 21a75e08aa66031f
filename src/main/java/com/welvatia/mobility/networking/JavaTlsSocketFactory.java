/*
 * Wraps the socket factory of a freshly initialised TLS SSLContext and passes every socket it
 * creates through enableTls, so each of the six creation paths ends with the same protocol list.
 * Cipher suite queries go straight to the wrapped factory.
 */
package com.welvatia.mobility.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for API 16 to 19, where TLS 1.1 and 1.2 are supported but not enabled by
 * default. Every socket it creates has both protocols enabled.
 */
public class JavaTlsSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole list, so only these two are enabled on each SSLSocket
     * this factory returns, and TLS 1.0 and older are off.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory _delegate;

    public JavaTlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults for each.
        context.init(null, null, null);
        _delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return _delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return _delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket gets its protocols set before it is ever connected.
        return enableTls(_delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; the protocols are set on the new SSL layer, not on
        // the socket passed in.
        return enableTls(_delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(_delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(_delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(_delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(_delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // Anything that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
