/*
 * Java front end to a native encoder loaded from the ReqCodec library. encodeRequest sizes an
 * output buffer, encodes the request bytes with the key, and Base64-encodes only the bytes that
 * were written.
 */
package com.obbelix.sdk;

public class RequestCodec {
    static
    {
        // Runs on the first use of the class; if the library cannot be loaded, that first use
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("ReqCodec");
    }
    public static int maxEncodedLength( int srclen )
    {
        return max_encoded_len( srclen );
    }
    public static int encodeMessage( byte[] key, byte[] srcmsg, int offset, int len, byte[] out )
    {
        return encode_message( key, srcmsg, offset, len, out );
    }
    public static String encodeRequest( String key, String request )
    {

        byte[] keyBytes =  key.getBytes();
        byte[] srcMsgBytes = request.getBytes();
        byte[] resultBytes = new byte[RequestCodec.maxEncodedLength( srcMsgBytes.length )];

        // The return value is taken as the number of bytes written into resultBytes; zero or a
        // negative value means failure, which is reported as null.
        int status = RequestCodec.encodeMessage( keyBytes, srcMsgBytes, 0, srcMsgBytes.length, resultBytes );
        if( status <= 0 )
            return  null;

        // Only the first status bytes are encoded, and the DEFAULT flag adds padding and line
        // breaks.
        byte[] encodedBytes = android.util.Base64.encode( resultBytes,0, status, android.util.Base64.DEFAULT );

        String encodedStr = new String( encodedBytes );
        return  encodedStr;
    }
    private static native  int max_encoded_len( int srcLen );
    private static native int  encode_message( byte[] key, byte[] src, int offset, int len, byte[] dst );
}
