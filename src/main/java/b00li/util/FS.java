/*
 * Wraps java.io file operations in static helpers that report failure by returning null, false or
 * 0 instead of throwing. getFileString decodes the bytes that getFileBytes reads.
 * putFileStringSafely writes through putFileString to a temp file beside the target, renames it
 * over the target, and uses removeFile to clean up when either step fails. No state is kept
 * between calls.
 */
package b00li.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class FS
{
    /**
     * Returns true only when the path ends up as a directory. An existing directory gives true and
     * an existing plain file gives false. A new path gives true only if mkdirs left a directory
     * behind, and any throwable is printed and gives false.
     */
    public static boolean mkdirs(String path)
    {
        try
        {
            File fs = new File(path);
            if (fs.exists() == false)
            {
                fs.mkdirs();
                if (fs.exists() && fs.isDirectory())
                {
                    return true;
                }
                return false;
            }
            else
            {
                if (fs.isDirectory())
                    return true;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        return false;
    }

    public static byte[] getFileBytes(String filePath)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(filePath);
            // The buffer is sized from available(), and the bytes are returned only if one read
            // fills it exactly; otherwise the stream is closed and null is returned.
            int len = fis.available();

            byte[] b = new byte[len];

            if (fis.read(b) != b.length)
            {
                try
                {
                    fis.close();
                }
                catch (Throwable t1)
                {}
                return null;
            }
            else
            {
                try
                {
                    fis.close();
                }
                catch (Throwable t1)
                {}
                return b;
            }
        }
        catch (Throwable t)
        {
            // fis is still null when the open itself failed, so only a stream that was opened gets
            // closed.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Throwable t1)
                {}
            }
            return null;
        }
    }

    public static String getFileString(String filePath, String charSet)
    {
        byte[] fileBytes = getFileBytes(filePath);
        if (fileBytes == null)
            return null;

        try
        {
            return new String(fileBytes, charSet);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFileString(String filePath)
    {
        return getFileString(filePath, "UTF-8");
    }

    public static long getFileModifiedTime(String path)
    {
        try
        {
            // File.lastModified gives 0 for a missing file, so 0 stands for both a missing file
            // and a failure.
            return new File(path).lastModified();
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    public static boolean putFileString(String filePath, String content)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(filePath);
            // getBytes without a charset encodes with the platform default, not the UTF-8 that
            // getFileString(String) reads with.
            out.write(content.getBytes());
            return true;
        }
        catch (Throwable t)
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Throwable t1)
                {}
            }
            return false; 
        }
        finally
        {
            // This finally block also closes the stream when the write succeeded; opening a
            // FileOutputStream truncates an existing file.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Throwable t1)
                {}
            }
        }
    }

    public static boolean removeFile(String path)
    {
        try
        {
            File f = new File(path);
            return f.delete();
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean renameFile(String srcFile, String dstFile)
    {
        try
        {
            File f1 = new File(srcFile);
            File f2 = new File(dstFile);
            return f1.renameTo(f2);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean putFileStringSafely(String filePath, String content)
    {
        // The temp name is the target plus a fixed suffix, so "a.json" is written as "a.json.$$$".
        // The target is only touched by the rename, after the write has returned true.
        String tempFile = filePath + ".$$$";
        if (putFileString(tempFile, content) == false)
        {
            removeFile(tempFile);
            return false;
        }

        // The result depends on renameTo alone; when it fails, the temp file is deleted and false
        // is returned.
        if (renameFile(tempFile, filePath) == false)
        {
            removeFile(tempFile);
            return false;
        }

        return true;
    }

}
