package com.velraria.dictomate.util;

import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for paths, copying, free space and removable-storage checks on the local file
 * system.
 */
public class FileUtil{

    /**
     * Ensures path begins with /
     * @param origPath
     */
    public static String sanitizePath(String origPath){
        // A null path throws NullPointerException; "a/b" becomes "/a/b" and "" becomes "/".
        return !origPath.startsWith("/") ? "/"+origPath : origPath;
    }

    /**
     * Ensures path ends with /
     * @param origPath
     */
    public static String sanitizePathEnd(String origPath){
        // "a/b" becomes "a/b/" and "" becomes "/".
        return !origPath.endsWith("/") ? origPath+"/" : origPath;
    }

    /**
     * Returns false both when the file is absent and when deletion fails.
     */
    public static boolean deleteFile(String path){
        File file = new File(path);
        if(file.exists()){
            return file.delete();
        }
        return false;
    }

    /**
     * Copy contents of one file to another.
     * @param srcPath source path to file
     * @param destPath destination file
     * @param overWriteFlag will overwrite destination with source file if true
     * @return true if successful false if there was a problem
     */
    public static boolean copyFile(String srcPath, String destPath, boolean overWriteFlag){
        try {
            File destFile = new File(destPath);
            // A bare file name has no parent, so getParentFile() is null; the NullPointerException
            // is caught below and the method returns false.
            if(!destFile.getParentFile().exists()) {
                Log.i("FileUtil", "parent file:"+destFile.getParentFile().getAbsolutePath());
                if(!destFile.getParentFile().mkdirs()){
                    Log.i("FileUtil", "failed to make directory:"+destFile.getParentFile().getAbsolutePath());
                    return false;
                }
            }
            if(destFile.getParentFile().canWrite()) {
                Log.i("FileUtil", "can write to:"+destFile.getParentFile().getAbsolutePath());
                File srcFile = new File(srcPath);
                if(srcFile.exists()){
                    Log.i("FileUtil", "source file exists:"+srcFile.getAbsolutePath());
                    // If the destination exists and overWriteFlag is false, nothing is copied, yet
                    // the method still returns true.
                    if(!destFile.exists() || overWriteFlag){
                        //File does not exist or can overwrite
                        Log.i("FileUtil", "performing copy src:"+srcFile.getAbsolutePath()+" dst:"+destFile.getAbsolutePath());
                        FileChannel inChannel = new FileInputStream(srcFile).getChannel();
                        // FileOutputStream truncates an existing destination, so a shorter source
                        // leaves no tail of the old file.
                        FileChannel outChannel = null;
                        try {
                            outChannel = new FileOutputStream(destFile).getChannel();
                            outChannel.transferFrom(inChannel, 0, inChannel.size());
                        } finally {
                            inChannel.close();
                            if (outChannel != null) {
                                outChannel.close();
                            }
                        }
                    }
                }else{
                    Log.i("FileUtil", "source file does not exist:"+srcFile.getAbsolutePath());
                    return false;
                }
            }else{
                Log.i("FileUtil", "cannot write to:"+destFile.getParentFile().getAbsolutePath());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isPathWriteable(String filePath){
        // filePath is concatenated as is, so it must end with a separator: "/sdcard/" gives
        // "/sdcard/dictoMateTest.tst". The stale probe file is removed first so that a false from
        // createNewFile means the path is not writable, not that the file already exists.
        File testFile = new File(filePath+"dictoMateTest.tst");
        if(testFile.exists())
            testFile.delete();
        try {
            boolean result = testFile.createNewFile();
            testFile.delete();
            return result;
        }catch(java.io.IOException ex) {
            return false;
        }
    }

    public static String getFileNameFromPath(String fName){
        // A name without '/' gives lastIndexOf -1 and is returned whole; "/a/b.ogg" gives "b.ogg".
        if(fName.length()>1){
            fName = fName.substring(fName.lastIndexOf('/')+1, fName.length());
        }
        return fName;
    }

    public static String incrementFileName(String fName){
        // Only ogg, mp3, flac and zip names match; others come back unchanged. The trailing number
        // is bumped until no such file exists: "take.mp3" becomes "take1.mp3", and "take9.mp3"
        // becomes "take10.mp3". A digit run beyond the long range throws NumberFormatException.
        if(fName.length()>1 && fName.lastIndexOf('.')>0){
            Pattern pattern = Pattern.compile("(.*?)(\\d+)?((\\.(?i)(ogg|mp3|flac|zip))$)");
            do{
                Matcher m = pattern.matcher(fName);
                if(m.matches())
                    fName = m.group(1)+(m.group(2)!=null ? Long.parseLong(m.group(2))+1 : 1)+(m.group(3)!=null ? m.group(3) : "");
                else
                    break;
            }while(new File(fName).exists());
        }
        return fName;
    }

    public static double getMBFreespace(String storageDir){
        // 1048576 is 1024*1024, so 2097152 bytes gives 2.0.
        return( (double)getFreespace(storageDir)/1048576 );
    }

    public static double getFreespace(String storageDir){
        StatFs fs = new StatFs(storageDir);
        // Both factors are widened before multiplying: 4096-byte blocks times 1,000,000 blocks is
        // 4,096,000,000, which is above the int range.
        return (long)fs.getBlockSize() * (long)fs.getAvailableBlocks();
    }

    /**
     * Extract file extension for given filename
     * @param fileName name of file with extenstion (ie. foo.ogg -> ogg)
     * @return extracted file extension
     */
    public static String getFileExtention(String fileName){
        if(fileName.length()>1){
            // The dot must be past index 1: "ab.ogg" gives "ogg", "a.ogg" gives "", and
            // one-character names are returned unchanged.
            if(fileName.lastIndexOf('.')>1) {
                fileName = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            }else{
                fileName = "";
            }
        }
        return fileName;
    }

    /**
     * Helper for checking external storage path
     */
    private static List<File> getRemovableStorage() {
        List<File> paths = new ArrayList<>();
        // Returns null when SECONDARY_STORAGE is unset or empty, and an empty list when none of
        // its colon-separated entries is a directory.
        String strSDCardPath = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(strSDCardPath)) {
            String[] arrayPaths = strSDCardPath.split(":");
            for (String path : arrayPaths) {
                File file = new File(path);
                if (file.isDirectory())
                    paths.add(file);
            }
            return paths;
        }
        return null;
    }

    /**
     * Check to see if file is on removable storage.
     *
     * @param file to be checked.
     * @return Return true if it is, false if not or an error occurs.
     */
    public static boolean isOnRemovableStorage(File file) {
        return !("".equals(checkIfOnRemovableStorage(file)));
    }

    /**
     * Finds the removable storage volume that contains the given file.
     *
     * @param file to be checked.
     * @return the canonical path of the removable storage holding the file, or an empty string if none does
     */
    public static String checkIfOnRemovableStorage(File file) {
        List<File> paths = getRemovableStorage();
        if (paths != null) {
            for (File dir : paths) {
                String canonicalPath;
                try {
                    // Volumes whose canonical path cannot be resolved are skipped; the first
                    // matching volume, in variable order, wins.
                    canonicalPath = dir.getCanonicalPath();
                } catch (IOException e) {
                    continue;
                }
                if (file.getAbsolutePath().startsWith(canonicalPath)) {
                    return canonicalPath;
                }
            }
        }
        return "";
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // digitGroups is floor(log base 1024 of size): 1536 gives 1 and "1.5 kB". units covers
        // groups 0 to 4, which means sizes below 1024^5.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
