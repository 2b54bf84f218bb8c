/*
 * Static helpers that convert between hex text and bytes, search byte arrays and ByteBuffers for a
 * byte sequence, find a string resource id by its name, and set text appearance across API levels.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/*************************************************
 * Hold Utility methods
 ************************************************/
class Utilities {
    // Used to ensure that only one hex string is built at a time
    private static final Object lock = new Object();
    /**
     * Accepts an optional 0x prefix, then reads two hex digits for each byte, dropping an odd last
     * digit. For example, "0x1Aff" gives the bytes 0x1A and 0xFF. The input needs at least two
     * characters for the prefix check, and a non-hex pair is printed and then rethrown.
     */
    static byte[] hexToByte(String input){
        if("0x".equals(input.substring(0, 2))){
            input = input.substring(2);
        }
        byte[] baKeyword = new byte[input.length()/2];

        for (int i = 0; i < baKeyword.length; i++) try {
            baKeyword[i] = (byte) (Integer.parseInt(input.substring(2 * i, 2 * i + 2), 16) & 0xff);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return baKeyword;
    }
    /**
     * Writes the first hmany bytes as two lowercase digits each, followed by a space. For example,
     * 0x0A and 0xFF with hmany 2 give "0a ff ". hmany must not exceed input.length.
     */
    static String byteToHex(byte[] input, int hmany){
        StringBuilder sBuf = new StringBuilder();
        synchronized (lock) {
            for (int i = 0; i < hmany; i++) {
                String hexByte = Integer.toHexString((int) input[i] & 0xff);
                if (hexByte.length() == 1)
                    hexByte = "0" + hexByte;
                sBuf.append(hexByte).append(" ");
            }
        }
        return sBuf.toString();
    }
    // Convert String to String Resource ID
    static int getStringResIdFromName(String variableName, Context context){
      int resID;

      try{
          // getIdentifier returns 0 when no such string exists. -1 only marks an exception.
          resID = context.getResources().getIdentifier(variableName, "string", context.getPackageName());
      }catch(Exception e){
          e.printStackTrace();
          resID = -1;
      }
      return resID;
    }
    // Determine location of the first occurrence of a search array within a data array.
    static int findFirst(ByteBuffer checkIn, byte[] checkFor){
        byte[] tempRaw = new byte[checkFor.length];
        ((Buffer) checkIn).flip();
        for(int i = 0; i <= checkIn.limit() - checkFor.length; i++){
            ((Buffer) checkIn).position(i);
            checkIn.get(tempRaw);
            if(Arrays.equals(tempRaw, checkFor))
                return i;
        }
        return -1;
    }
    // Count the occurrences of a sequence
    static int countOccurrences(ByteBuffer checkIn, byte[] checkFor){
        int retVal = 0;
        byte[] tempRaw = new byte[checkFor.length];
        ((Buffer) checkIn).flip();
        for(int i = 0; i <= checkIn.limit() - checkFor.length; i++){
            ((Buffer) checkIn).position(i);
            checkIn.get(tempRaw);
            if(Arrays.equals(tempRaw, checkFor))
                retVal++;
        }
        return retVal;
    }
    // Determine if array contains a given hex sequence
    static boolean hasSequence(byte[] checkIn, String checkFor){
        try {
            // Spaces are removed first, so "0D 0A" and "0D0A" give the same bytes. Any parse
            // failure returns false instead of throwing.
            return hasSequence(checkIn, hexToByte(checkFor.replace(" ", "")));
        } catch (Exception e) {
            return false;
        }
    }
    // Determine if buffer contains a given sequence
    static boolean hasSequence(ByteBuffer checkIn, byte[] checkFor){
        boolean retVal = false;
        byte[] tester = new byte[checkFor.length];
        ((Buffer) checkIn).flip();
        for(int i = 0; i <= checkIn.limit() - checkFor.length; i++){
            ((Buffer) checkIn).position(i);
            checkIn.get(tester);
            if(Arrays.equals(tester, checkFor)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }
    // Determine if array contains a given sequence
    static boolean hasSequence(byte[] checkIn, byte[] checkFor){
        boolean retVal = false;
        // Each window is copied and compared. An empty checkFor matches at index 0, and a checkFor
        // longer than checkIn skips the loop and returns false.
        for(int i = 0; i <= checkIn.length - checkFor.length; i++){
            byte[] tester = Arrays.copyOfRange(checkIn, i, i + checkFor.length);
            if(Arrays.equals(tester, checkFor)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }
    // Count how many times a sequence occurs
    private static int countOccurrences(byte[] checkIn, byte[] checkFor){
        int retVal = 0;
        for(int i = 0; i <= checkIn.length - checkFor.length; i++){
            byte[] tester = Arrays.copyOfRange(checkIn, i, i + checkFor.length);
            if(Arrays.equals(tester, checkFor))
                retVal++;
        }
        return retVal;
    }
    // Count occurrence of CRLF sequence.
    static int countCRLF(byte[] checkIn){
        try {
            // Counts CR LF pairs, so "a\r\nb\r\n" as bytes gives 2. Any exception, such as one
            // from a null array, gives 0.
            return countOccurrences(checkIn, new byte[]{(byte) 0x0D, (byte) 0x0A});
        } catch (Exception e) {
            return 0;
        }
    }
    // Used because Android API 23 deprecated the two parameter version of TextView.setTextAppearance
    static void setTextAppearanceCompat(TextView tv, Context ctx, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tv.setTextAppearance(ctx, resId);
        } else {
            tv.setTextAppearance(resId);
        }
    }
}
