/*
 * Decides whether a service pack may be installed over an existing RUM Agent. install runs its
 * checks in order and returns 2 on the first refusal: a lock file in the home directory, no
 * readable About.properties build version, an installed build at or above 3.8, or a 32-bit JVM. It
 * returns 1 only when every check passes. On refusal the reason is stored in the static errMsg,
 * which getErrorMsg hands back to the caller.
 */
package com.calvodex.appmanager.rum.sp.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RUMUMPreInvoke implements PrePostProcessInterface {

    /**
     * Appended to the home directory to find the file that holds the installed build version.
     */
    public static final String ABOUT_PROPS_CONF_FILE = File.separator + "conf" + File.separator + "About.properties";
    private static final Logger LOGGER = Logger.getLogger(RUMUMPreInvoke.class.getName());
    /**
     * The installed build must be strictly lower than this for install to go ahead.
     */
    private static final float CURRENT_PPM_VERSION = 3.8F;
    /**
     * Static, so the last refusal reason is shared by every instance and is reported through
     * getErrorMsg.
     */
    private static String errMsg = "";

    
    @Override
    public int install(Properties props) {
        // Falls back to the working directory when no home directory is supplied.
        String homeDir = props.getProperty("home", ".");
        FileInputStream fis = null;
        try {
            // The presence of rum.lck is treated as the agent still running, so the install is
            // refused before any files are read.
            if (new File(homeDir + File.separator + "rum.lck").exists()) {
                errMsg = "RUM Agent seems to be running. Please shutdown and install the service pack.";
                ConsoleOut.println(errMsg);
                return 2;
            }

            // The -1 sentinel stays in place when About.properties is absent, and that case is
            // refused below.
            float old_build_version = -1f;
            Properties aboutProps = new Properties();
            if (new File(homeDir + ABOUT_PROPS_CONF_FILE).exists()) {
                fis = new FileInputStream(new File(homeDir + ABOUT_PROPS_CONF_FILE));
                aboutProps.load(fis);
                // If the property is missing or not numeric, Float.valueOf throws, and the catch
                // block below returns 2.
                old_build_version = Float.valueOf(aboutProps.getProperty("apm.rum.build.version"));
            }

            if (old_build_version == -1) {
                errMsg = "Upgrade Manager is supported only for RUM Agent versions greater than v3.8";
                ConsoleOut.println(errMsg);
                LOGGER.log(Level.SEVERE, "RUMUMPreInvoke : installing PPM failed due to this error: " + errMsg);
                return 2;
            }

            // For example, an installed build of 3.8 is refused because 3.8 <= 3.8, while 3.7
            // passes on to the architecture check.
            if (CURRENT_PPM_VERSION <= old_build_version) {
                errMsg = "Already installed build is either same or superior to this build";
                ConsoleOut.println(errMsg);
                LOGGER.log(Level.SEVERE, "RUMUMPreInvoke : installing PPM failed due to this error: " + errMsg);
                return 2;
            }

            // The property usually reads "32" or "64". If it is missing, the empty default counts
            // as not 32-bit, so the install proceeds.
            String architecture = System.getProperty("sun.arch.data.model", "");
            boolean is32bit = "32".equals(architecture);

            LOGGER.log(Level.INFO,"RUMUMPreInvoke.install() :: [ architecture :: " + architecture + " is32bit : " + is32bit +" ]");
            
            if (is32bit) {
                // The message is printed to the console only when a display is available. The
                // method still returns 2 either way.
                if(!GraphicsEnvironment.isHeadless()) {
                    errMsg = "Current instance is from 32 bit installation. Please migrate to 64 bit installation to proceed with the upgrade. Kindly contact our support team for further assistance.";
                    ConsoleOut.println(errMsg);
                }
                LOGGER.log(Level.INFO, "AMPrePostProcess.install() :: "+errMsg);
                return 2;
            } else {
                return 1;   
            }
            
        } catch (Exception exp) {
            errMsg = exp.getMessage();
            // getMessage can be null, for instance from a NullPointerException, so the console
            // print is skipped in that case.
            if (errMsg != null) {
                ConsoleOut.println(errMsg);
            }
            LOGGER.log(Level.SEVERE, "RUMUMPreInvoke : installing PPM failed due to: " + errMsg);
            return 2;
        } finally {
            // The stream is opened only when About.properties exists, so it is closed here on
            // every return path once it has been opened.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: install() :: Error occurred on closing FileInputStream due to: " + e.getMessage());
                }
            }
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
