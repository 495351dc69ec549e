/*
 * Small file-system helpers that build paths by string concatenation and create directories and
 * files on demand before writing. createFile and appendLine expect a directory path that ends in a
 * separator, because the name is appended directly. ensureFile and writeString take a full path
 * and derive its parent with getParentPath. Most failures are caught and printed rather than
 * thrown, so callers learn of them only through return values; writeString alone lets IOException
 * escape.
 */
package com.midera.tqlpencomm.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
    public static final String separator = File.separator;
    /**
     * Resolved once when the class loads; the trailing separator lets a file name be concatenated
     * straight on.
     */
    public static final String externalStorageRoot = Environment.getExternalStorageDirectory() + File.separator;

    /**
     * 创建一个新文件
     *
     * @param path:目录路径
     */
    public static File createFile(String path, String name) {
        // The directory is made first because createNewFile throws when the parent is missing. The
        // File is returned even if creation failed, so a non-null result may not exist on disk.
        createDirectory(path);
        File f = null;
        try {
            // No separator is inserted: path "/sdcard/log/" with name "a.txt" gives
            // "/sdcard/log/a.txt", but "/sdcard/log" gives "/sdcard/loga.txt".
            f = new File(path + name);
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * 在文件末尾添加一行内容
     */
    public static void appendLine(String line, String path, String fileName) {
        createFile(path, fileName);
        String fullPath = path + fileName;
        String content = line + "\r\n";
        try {

            File filename = new File(fullPath);

            if (!filename.exists()) {
                filename.getParentFile().mkdirs();
                filename.createNewFile();
            }

            // Mode "rwd" writes content updates synchronously to the device, and seeking to the
            // current length turns the write into an append. getBytes uses the platform default
            // charset.
            RandomAccessFile raf = new RandomAccessFile(filename, "rwd");
            raf.seek(filename.length());
            raf.write(content.getBytes());
            raf.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean ensureFile(File f)
    {
        // Returns true only when this call creates the file; a file that already exists and a
        // failed create both give false.
        if(f == null) return false;
        if(!ensureDirectory(getParentPath(f.getAbsolutePath()))) return false;
        if(!f.exists())
        {
            try
            {
                return f.createNewFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }
    public static boolean ensureFile(String filePath)
    {
        return !TextUtils.isEmpty(filePath) && ensureFile(new File(filePath));
    }

    public static boolean writeString(String filePath, String text, boolean append) throws IOException {
        if (TextUtils.isEmpty(filePath))
            return false;
        if (TextUtils.isEmpty(text))
            return false;
        FileWriter writer = null;
        try {
            ensureFile(filePath);
            File file = new File(filePath);
            if (!file.exists()) {
                if (!file.mkdirs())
                    return false;
            }
            writer = new FileWriter(filePath, append);
            writer.write(text);
            writer.flush();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public static boolean ensureDirectory(String dir)
    {
        if (TextUtils.isEmpty(dir))
            return false;
        File f = new File(dir);
        // && binds before ||, so an existing directory returns true without calling mkdirs. A path
        // that exists as a plain file makes mkdirs fail, which returns false.
        return f.exists() && f.isDirectory() || f.mkdirs();
    }

    public static String getParentPath(String filePath) {
        // Null or empty input is returned unchanged; "/a/b/c.txt" gives "/a/b", and a name with no
        // separator gives "".
        if(TextUtils.isEmpty(filePath)) return filePath;
        int index = filePath.lastIndexOf(File.separator);
        if(index == -1) return "";
        return filePath.substring(0, index);
    }

    public static void createDirectory(String path) {
        File dir = null;
        try {
            dir = new File(path);  //目录转化成文件夹
            if (!dir.exists()) {  //如果不存在，那就建立这个文件夹
                dir.mkdirs();
            }
        } catch (Exception e) {   //捕获异常
            e.printStackTrace();
        }
    }
}
