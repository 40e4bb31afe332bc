package b00li.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests of files, as lower-case hex.
 */
public class MD5Util {
    /**
     * Returns the MD5 of the file as 32 lower-case hex digits, or null when it cannot be read.
     */
    public static String getFileMD5String(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte buffer[] = new byte[8192];
            int n;
            // Only -1 ends the loop; a read of 0 bytes goes on.
            while ((n = in.read(buffer)) != -1)
                md.update(buffer, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
