/*
 * Cleans up after a service pack install by deleting files meant for the other operating system.
 * install reads the "home" property and passes it to deleteNonOSspecificFiles, which picks a file
 * set with isWindows and removes each file through deleteFile. Deletion problems are only logged,
 * so install returns 1 whatever happens. revert does nothing, and no files are listed for backup
 * or modification.
 */
package com.calvodex.appmanager.rum.sp.update;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RUMPostInstallerProcess implements PrePostProcessInterface{

    private static final Logger LOGGER = Logger.getLogger(RUMPostInstallerProcess.class.getName());
    private static String errMsg = "";

    @Override
    public int install(Properties props) {
        // A missing "home" property yields null, which the string joins below turn into paths
        // beginning with "null".
        String homeDir = props.getProperty("home");
        deleteNonOSspecificFiles(homeDir);
        return 1;
    }

    private boolean isWindows() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("windows");
    }

    private void deleteNonOSspecificFiles(String homeDir) {
        try {
            // This jar_new file is removed on every platform before the OS-specific branch runs.
            deleteFile(homeDir + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar_new");
            // For example, with homeDir "/opt/rum" on Linux this deletes /opt/rum/StopServer.bat
            // and the Windows .bat and .vbs scripts under /opt/rum/bin, while on Windows it
            // deletes the .sh scripts instead.
            if (isWindows()) {
                deleteFile(homeDir + File.separator + "bin" + File.separator + "UpdateManager.sh");
                deleteFile(homeDir + File.separator + "StopServer.sh");
            } else {
                deleteFile(homeDir + File.separator + "StopServer.bat");
                
                deleteFile(homeDir + File.separator + "bin" + File.separator + "installService.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "uninstallService.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "UpdateManager.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "StartService.vbs");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "shutdownforce.vbs");
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: deleteOSspecificFiles() :: "
                    + "Error occurred on deleting OS specific files due to: " + exp.getMessage());
        }
    }

    private void deleteFile(String file) {
        try {
            // Checking existence first means an absent file is logged at INFO and skipped rather
            // than counted as a failed delete.
            if (new File(file).exists()) {
                File f = new File(file);
                if (!f.delete()) {
                    LOGGER.log(Level.INFO, "deleteFile() :: Unable to delete the given file: " + file);
                }
            }
            else {
                LOGGER.log(Level.INFO, "deleteFile() :: The given file: " + file + " doesn't exist.");
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "deleteFile() :: Unable to delete the given file: " + file + " :: Error Message: " + exp.getMessage());
        }
    }

    @Override
    public int revert(Properties prpts) {
        return 1;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }
}
