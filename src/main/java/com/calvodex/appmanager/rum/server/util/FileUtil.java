/*
 * Static file helpers used by the agent: write a string to a path, check whether a path exists and
 * delete a single file. writeToFile creates missing parent directories and the file itself before
 * writing, so open options that do not create files still work. Failures are logged through RUMLog
 * and never thrown, so callers get no signal that an operation failed.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Util Class for all file related operations.
 */
public class FileUtil {

    public static void writeToFile(String filePath,String content,StandardOpenOption operation){
        try {
            // With null content, nothing happens and no file is created.
            if(content != null) {
                File fileToWrite = new File(filePath);
                // Files.write with only WRITE or APPEND does not create a file, so the directories
                // and an empty file are created here first to avoid NoSuchFileException.
                if(!fileToWrite.exists()){
                    File parentDir = fileToWrite.getParentFile();
                    if(parentDir != null){
                        parentDir.mkdirs();
                    }
                    fileToWrite.createNewFile();
                }
                // getBytes uses the platform default charset.
                Files.write(Paths.get(filePath), content.getBytes(),operation);
            }
        } catch (Exception e) {
            RUMLog.log(LogConstants.DEBUG," FileUtil :: writeToFile() :: Exception while appending the content to the file :: "+filePath+" :: Message :: "+e.getMessage());
            RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(e));
        }
    }

    /**
     * Also returns true when the path is a directory.
     */
    public static boolean doesFileExist(String filepath){
       File file =  new File(filepath);
       if(file.exists()){
           return true;
       }
       return false;
    }

    /**
     * To delete individual files, this is not intended for file path's ending with * (star)
     *
     * @param filepath Path to the file to be deleted
     */
    public static void deleteFile(String filepath){
        try {
            // A missing file is not an error, because deleteIfExists simply returns false.
            Files.deleteIfExists(Paths.get(filepath));
        } catch (NoSuchFileException e) {
            RUMLog.log(LogConstants.DEBUG," FileUtil :: deleteFile() :: No such file/directory exists :: "+filepath);
            RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(e));
        } catch (IOException e) {
            RUMLog.log(LogConstants.DEBUG," FileUtil :: deleteFile() :: Invalid permissions to delete file :: "+filepath);
            RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(e));
        } catch (Exception e) {
            RUMLog.log(LogConstants.DEBUG," FileUtil :: deleteFile() :: Exception deleting the file :: "+filepath);
            RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(e));

        }
    }
}
