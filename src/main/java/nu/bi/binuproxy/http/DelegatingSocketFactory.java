/*
 * Wraps another SocketFactory. Each createSocket overload asks the wrapped factory for the socket,
 * then passes it through configureSocket before returning it, so a subclass can adjust every
 * socket in one place. Http.init installs it around the default SSL socket factory.
 */
package nu.bi.binuproxy.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class DelegatingSocketFactory extends SocketFactory {

    public final SocketFactory delegate;

    public DelegatingSocketFactory(SocketFactory delegate) {
        this.delegate = delegate;
    }

    // override in subclass
    public Socket configureSocket(Socket socket) throws IOException {
        // The base hook returns the socket unchanged, so this factory behaves exactly like its
        // delegate.
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return configureSocket(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
    }
}
