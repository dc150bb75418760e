package SolleNix.Custom;

import java.util.Base64;

// Base64 text for the byte-array values of XMLPrefs.
public class SolleNixUtils
{
public static String byteArrayToBase64(byte[] b)
{
return Base64.getEncoder().encodeToString(b);
}

public static byte[] base64ToByteArray(String s)
{
return Base64.getDecoder().decode(s);
}
}
