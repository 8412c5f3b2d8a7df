/*
 * Provides a lock shared between processes by binding an abstract local server socket under a name
 * derived from the package. Only one process can bind a given name at a time, so a successful bind
 * means the lock is held until the socket is closed. acquireWithTimeout retries the bind, waiting
 * between tries on a client connection to the holder.
 */
package com.syrotor.lite.threading;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.system.logging.Logger;

import java.io.IOException;

/**
 * A process lock held by binding a local server socket
 */
public class LocalSocketLock implements ProcessLock {

	private String lockName;
	private LocalServerSocket serverSocket = null;
    private Logger logger;

	private static final String TAG = LocalSocketLock.class.getName();

	public LocalSocketLock(String packageName, String lockSuffix, Logger logger)
	{
		// Example: the package hash code as decimal text, followed by the suffix, so the same
		// package and suffix always give the same socket name.
		lockName = String.valueOf(packageName.hashCode()) + lockSuffix;
        this.logger = logger;
	}

	@Override
	public boolean tryAcquire() {
		try {
			// The bind throws IOException while another socket holds the name. On success, the
			// open serverSocket is what keeps the lock held.
			serverSocket = new LocalServerSocket(lockName);
            logger.log(TAG, LogLevel.Basic, lockName + " lock succeeded ");
			return true;
		} catch (IOException e) {
            logger.log(TAG, LogLevel.Basic, lockName + " lock failed - started by another process");
            return false;
		}
	}

    @Override
    public boolean acquireWithTimeout(int timeoutMillis) {

        long startTime = System.currentTimeMillis();

        // Retries until a bind succeeds or about timeoutMillis have passed since the first attempt.
        while (!tryAcquire()) {
            logger.log(TAG, LogLevel.Debug, "waiting on lock " + lockName);
            // Each wait connects to the holder and blocks on read for up to 3000 ms. Any failure,
            // including that timeout or a refused connection, is only logged before the next try.
            LocalSocket socket = new LocalSocket();
            LocalSocketAddress address = new LocalSocketAddress(lockName);
            try {
                // Attempt to connect to the server lock
                socket.connect(address);
                socket.setSoTimeout(3000);
                socket.getInputStream().read();
            } catch (Exception e) {
                logger.log(TAG, LogLevel.Debug, "while waiting on lock " + lockName + " - " + e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (Exception e) {
                    logger.error(TAG, LogLevel.Basic, lockName + " error while closing socket: " + e.getMessage());
                }
            }

            // check if timeout expired
            if (System.currentTimeMillis() > (startTime + timeoutMillis)) {
                // Timed out - give up
                logger.log(TAG, LogLevel.Basic, "timeout while waiting on lock " + lockName);
                return false;

            }
            logger.log(TAG, LogLevel.Debug, "done waiting on lock, try to lock again");
        }
        return true;
    }

	@Override
	public boolean release() {
		try
		{
            logger.log(TAG, LogLevel.Basic, lockName + " release");
			// Releasing when nothing was acquired still returns true.
			if (serverSocket != null)
			{
                serverSocket.close();
			}
            return true;
		}
		catch (IOException e)
		{
            logger.logException(TAG, LogLevel.Basic, "Exception while releasing " + lockName + " lock", e);
			// The reference is cleared only when close fails; after a successful close,
			// serverSocket keeps pointing at the closed socket.
			serverSocket = null;
			return false;
		}
	}
}
