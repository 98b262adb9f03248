/*
 * Holds a player's identifying fields only as a set of SHA-256 hashes of their canonical values,
 * so no raw value is kept. The set serialises as a 4-byte count followed by each 32-byte hash.
 * writeTo writes this form and readFrom reads it back, and toByteArray and fromByteArray wrap both
 * over byte arrays. isPossibleMatch counts the hashes two players share.
 */
package com.prilarex.cards.rest.playerfinder;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class PlayerInfo
{
    private final Set<HashCode> hashes = Sets.newHashSet();

    public PlayerInfo()
    {
    }

    public void addField(FieldValue value) {
        // Equal canonical values, such as emails that differ only in case, give the same hash, so
        // the set gains nothing new.
        hashes.add(Hashing.sha256().hashString(value.getCanonicalValue(), Charsets.UTF_8));
    }

    public void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            dataOutputStream.writeInt(hashes.size());
            for (HashCode hc : hashes) {
                dataOutputStream.write(hc.asBytes());
            }
        } finally {
            // Flushes but does not close, so the caller's stream stays open.
            dataOutputStream.flush();
        }
    }

    public void readFrom(InputStream in) throws IOException
    {
        // Clearing first makes a read replace the existing hashes rather than merge with them. If
        // the read fails partway, only the hashes read so far remain.
        hashes.clear();
        DataInputStream is = new DataInputStream(in);
        int n = is.readInt();
        // 256/8 gives 32 bytes, the length of one SHA-256 hash.
        byte[] hashBytes = new byte[256/8];
        for (int i = 0; i < n; ++i) {
            int j = 0;
            do {
                // Loops until all 32 bytes have arrived, because read may return fewer. End of
                // stream in the middle of a hash throws EOFException.
                int bytesRead = in.read(hashBytes, j, hashBytes.length - j);
                if (bytesRead == -1) {
                    throw new EOFException();
                }
                j += bytesRead;
            } while (j < hashBytes.length);
            hashes.add(HashCode.fromBytes(hashBytes));
        }
    }

    public static PlayerInfo fromByteArray(byte[] data) throws IOException
    {
        PlayerInfo info = new PlayerInfo();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        info.readFrom(bis);
        return info;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            writeTo(bos);
        } catch (IOException e) {
            throw new RuntimeException("Unexpected IOStream on byte array output stream.");
        }
        return bos.toByteArray();
    }

    public int isPossibleMatch(PlayerInfo info) {
        // Gives the number of hashed fields both players share: for example, 1 when only the email
        // matches, and 0 when nothing matches.
        return Sets.intersection(info.hashes, this.hashes).size();
    }
}
