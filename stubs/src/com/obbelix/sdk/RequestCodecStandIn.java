/*
 * STAND-IN for the recognition service's request codec, whose native library (ReqCodec) cannot be
 * had here. It seals a request with the app's recognition key in a way the stand-in server opens:
 * each byte XOR the key's bytes in turn, then Base64, as the service's requests are sent. The file
 * has its own name because build-excludes.txt leaves out the first commit's RequestCodec.java.
 */
package com.obbelix.sdk;

class RequestCodec {
    public static int maxEncodedLength(int srclen) {
        return srclen;
    }

    public static int encodeMessage(byte[] key, byte[] srcmsg, int offset, int len, byte[] out) {
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (srcmsg[offset + i] ^ key[i % key.length]);
        }
        return len;
    }

    public static String encodeRequest(String key, String request) {
        byte[] keyBytes = key.getBytes();
        byte[] srcMsgBytes = request.getBytes();
        byte[] resultBytes = new byte[maxEncodedLength(srcMsgBytes.length)];
        int status = encodeMessage(keyBytes, srcMsgBytes, 0, srcMsgBytes.length, resultBytes);
        if (status <= 0) {
            return null;
        }
        return new String(android.util.Base64.encode(resultBytes, 0, status, android.util.Base64.DEFAULT));
    }
}
