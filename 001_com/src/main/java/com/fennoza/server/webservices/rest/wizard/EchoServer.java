/*
 * Listens on a TCP port and echoes back one length-prefixed payload per connection. run accepts
 * sockets in a loop, reads one byte as the length, reads exactly that many bytes, writes them back
 * and closes the socket. close sets the halt flag and closes the listening socket, which makes a
 * blocked accept throw so the loop can end. run is meant to execute on its own thread.
 */
package com.fennoza.server.webservices.rest.wizard;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import lombok.SneakyThrows;

public class EchoServer implements Closeable, Runnable {
    private ServerSocket ss;
    /**
     * Checked before each accept and set only by close.
     */
    private boolean halt;

    @SneakyThrows
    public EchoServer(final int port) throws IOException {
        this.ss = new ServerSocket(port);
    }

    @Override
    public void close() {
        try {
            if (ss != null) {
                halt = true;
                ss.close();
            }
        } catch (IOException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to close server socket.");
        }
    }

    @Override
    public void run() {
        while (!halt) {
            try (final Socket socket = ss.accept()) {
                final InputStream is = socket.getInputStream();
                final OutputStream os = socket.getOutputStream();
                // first byte gives the length of the payload to echo back
                int total = is.read();
                if (total < 0) throw new IOException();
                final byte[] buf = new byte[total];

                // A single read may return fewer bytes than asked for, so this loops; for example,
                // a total of 10 met by reads of 4 and 6 finishes after two passes.
                for (int read = 0; read < total; ) {

                    final int n = is.read(buf, read, total - read);
                    if (n < 0) throw new IOException();
                    read += n;
                }
                os.write(buf);
                os.flush();
            } catch (IOException e) {
            }
        }
    }
}
