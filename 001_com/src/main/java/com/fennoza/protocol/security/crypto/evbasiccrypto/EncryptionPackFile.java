/*
 * Writes a server's public keys as comma-separated lines of version tag, encoded id and key text
 * with line breaks removed. Both writers close the PrintStream, and with it the caller's stream.
 * They return false when a key cannot be parsed as an X.509 RSA public key, though earlier lines
 * may already have been written.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import java.io.OutputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public class EncryptionPackFile {

    public boolean writeEncryptionPackIncludingLegacy(String encodedId, String public_key, String public_key_v4, OutputStream out) {
        try (final PrintStream ps = new PrintStream(out)) {
            ps.print("V1, ");
            // The V1 line carries the key exactly as given, only joined across line breaks, while
            // the V2 and V4 lines carry it repacked by X509ToRsaPubKey.
            String[] bits = public_key.split("[\n\r]");
            ps.print(encodedId + ", ");
            for(int i = 0; i < bits.length; i++){
                if(bits[i].length() > 0){
                    ps.print(bits[i]);
                }
            }
            ps.println();

            // Write one for each key type
            writeKey(ps, "V2", encodedId, public_key);

            ps.println();
            writeKey(ps, "V4", encodedId, public_key_v4);

            ps.flush();
            return true;
        }catch (NoSuchAlgorithmException e){
            return false;
        } catch (InvalidKeySpecException e) {
            return false;
        }
    }

    public boolean writeEncryptionPack(String encodedId, String public_key_v4, OutputStream out) {
        try (final PrintStream ps = new PrintStream(out)) {
            writeKey(ps, "V4", encodedId, public_key_v4);

            ps.flush();
            return true;
        }catch (NoSuchAlgorithmException e){
            return false;
        } catch (InvalidKeySpecException e) {
            return false;
        }
    }


    private void writeKey(PrintStream ps, String ver, String encoded_id, String public_key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A null or empty key writes nothing, so a missing V4 key leaves the legacy output ending
        // with a bare line break.
        if(StringUtils.isEmpty(public_key)){
            return;
        }
        ps.print(ver);
        ps.print(", ");
        ps.print(encoded_id + ", ");
        String[] bits = CryptoUtils.X509ToRsaPubKey(public_key).split("[\n\r]");
        for(int i = 0; i < bits.length; i++){
            if(bits[i].length() > 0){
                ps.print(bits[i]);
            }
        }
    }


}
