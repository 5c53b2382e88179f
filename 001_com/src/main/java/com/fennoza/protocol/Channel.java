/*
 * Declares a selectable network endpoint that sends and reads both raw bytes and whole packets. It
 * holds a replaceable crypto manager and reports its connection and security state, its local and
 * remote addresses and its session ID.
 */
package com.fennoza.protocol;

import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.utils.selector.Selectable;

import java.io.IOException;
import java.net.SocketAddress;

public interface Channel extends Selectable
{
   public abstract boolean sendBytes(byte[] data) throws IOException;
   public abstract boolean sendPacket(Packet p) throws IOException;
   
   public abstract int readBytes(byte[] buffer) throws IOException;
   public abstract Packet readPacket() throws IOException;
   
   public abstract CryptoManager getCryptoManager();
   public abstract void setCryptoManager(CryptoManager mgr);
   
   public abstract boolean isConnected();
   public abstract boolean isSecure();
   public abstract boolean isUsingSecurity();
   
   public abstract SocketAddress getRemoteAddress();
   public abstract SocketAddress getLocalAddress();
   
   public abstract int getSessionID();
}
