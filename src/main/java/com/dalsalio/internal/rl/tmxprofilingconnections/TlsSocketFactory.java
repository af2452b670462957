/*
 * Wraps a platform SSLSocketFactory so that every SSL socket it creates has its enabled protocols
 * narrowed to one protocol name. The constructor builds the wrapped factory from an SSLContext
 * obtained for a decoded protocol name. Each createSocket overload asks that factory for a socket
 * and passes the result through restrictProtocols before returning it. The cipher suite queries
 * are answered by the wrapped factory. The static counters and helper methods that return fixed
 * numbers only update each other and do not change the sockets produced.
 */
package com.dalsalio.internal.rl.tmxprofilingconnections;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sets TLS protocol
 */
public class TlsSocketFactory extends SSLSocketFactory {
    // Counters that are only updated, never used for socket behaviour.
    public static int predicateModulus = 2;
    public static int predicateOffset = 1;
    public static int predicateState = 72;
    public static int predicateResult;

    static {
        int i = predicateState;
        if (i * (predicateOffset + i) % predicateModulus != 0) {
            predicateState = stateSeed();
            predicateResult = 80;
        }
    }

    private static final String logTag = ProfilingLog.getTag(TlsSocketFactory.class);
    /**
     * The wrapped factory, set only by the constructor. Every socket and cipher suite call goes
     * through it.
     */
    private SSLSocketFactory delegate;

    @Nullable
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Same as the other overloads: the wrapped factory opens the connection, and only the
        // protocol list is changed.
        return restrictProtocols(delegate.createSocket(host, port));
    }

    @Nullable
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        int i = predicateState;
        if ((i * (predicateOffset + i)) % predicateModulus != 0) {
            predicateState = 61;
            predicateResult = 27;
        }
        return restrictProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Nullable
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        int i = predicateState;
        if ((i * (predicateOffset + i)) % predicateModulus != 0) {
            predicateState = stateSeed();
            predicateResult = stateSeed();
        }
        return restrictProtocols(delegate.createSocket(host, port));
    }

    @Nullable
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        int i = predicateState;
        if (((i * (predicateOffset + i)) % predicateModulus != 0 ? '[' : 'g') != 'g') {
            predicateState = 93;
            predicateResult = 36;
        }
        return restrictProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    public TlsSocketFactory() {
        try {
            // Passing null key managers, trust managers and random source to init makes the
            // context use the platform defaults for each.
            SSLContext sslContext = SSLContext.getInstance(StringCodec.decode("", (char) (PrimaryKeySource.key() ^ 0x4e19efe7), (char) (SecondaryKeySource.key() ^ 0x1377ac2b), (char) (TertiaryKeySource.key() ^ 0xd8c10ebc)));
            sslContext.init(null, null, null);
            this.delegate = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // On failure, the error is logged and the constructor returns normally with no wrapped
            // factory set.
            ProfilingLog.Logger.error(logTag, StringCodec.decode("", (char) (TertiaryKeySource.key() ^ 0xd8c10ec8), (char) (QuaternaryKeySource.key() ^ 0x97a22ab7), (char) (PrimaryKeySource.key() ^ 0x4e19ef1c)));
        }
    }

    public static int modulusValue() {
        return 2;
    }

    public static int stateSeed() {
        return 46;
    }

    public static int offsetValue() {
        return 1;
    }

    @Nullable
    private Socket restrictProtocols(@Nullable Socket socket) {
        // Plain sockets and null results are returned unchanged. Only SSLSocket instances get
        // their protocol list replaced.
        if (socket instanceof SSLSocket) {
            try {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{StringCodec.decode("", (char) (SecondaryKeySource.key() ^ 0x1377ac74), (char) (SecondaryKeySource.key() ^ 0x1377ace2), (char) (PrimaryKeySource.key() ^ 0x4e19ef1b))});
            } catch (IllegalArgumentException e) {
                // setEnabledProtocols throws IllegalArgumentException when the socket does not
                // support the given name. In that case a warning is logged and the socket is still
                // returned with its default protocols.
                String str = logTag;
                char first = (char) (SecondaryKeySource.key() ^ 0x1377acc4);
                char second = (char) (PrimaryKeySource.key() ^ 0x4e19ef18);
                if (((stateSeed() + predicateOffset) * stateSeed()) % predicateModulus != predicateResult) {
                    predicateState = stateSeed();
                    predicateResult = stateSeed();
                }
                ProfilingLog.Logger.warning(str, StringCodec.decodePair("", first, second));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The defaults come straight from the wrapped factory. This class does not filter cipher
        // suites.
        String[] defaultCipherSuites = this.delegate.getDefaultCipherSuites();
        if (((predicateState + offsetValue()) * predicateState) % predicateModulus != predicateResult) {
            predicateState = 28;
            predicateResult = 37;
        }
        return defaultCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Nullable
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket. autoClose decides whether closing the TLS
        // socket also closes s. The result is restricted in the same way as new sockets.
        return restrictProtocols(this.delegate.createSocket(s, host, port, autoClose));
    }
}
