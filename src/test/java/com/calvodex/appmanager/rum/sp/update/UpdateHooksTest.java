/*
 * Runs the two service pack hooks against a temporary agent home, passing the home folder as the
 * "home" property. The pre-install hook goes through a helper that first writes the installed
 * build version. The post-install hook runs on a home seeded with script files. Each hook is
 * judged by the number install returns and by the files left behind.
 */
package com.calvodex.appmanager.rum.sp.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service pack hooks, as the Update Manager runs them on an agent home.
 */
class UpdateHooksTest {

    @TempDir
    Path home;

    private int preInstall(String aboutVersion) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // Removes any file that an earlier call in the same test left behind, so a null version
        // really means no About.properties.
        Files.deleteIfExists(home.resolve("conf/About.properties"));
        if (aboutVersion != null) {
            Files.writeString(home.resolve("conf/About.properties"), "apm.rum.build.version=" + aboutVersion + "\n");
        }
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        return new RUMUMPreInvoke().install(props);
    }

    @Test
    void preInstallGoesOnOnlyForAnOlderStoppedAgent() throws Exception {
        RUMUMPreInvoke hook = new RUMUMPreInvoke();
        // Even the older build 3.7 is refused while the lock file exists, so the running check
        // comes before the version check.
        Files.createFile(home.resolve("rum.lck"));
        assertEquals(2, preInstall("3.7"));
        assertTrue(hook.getErrorMsg().startsWith("RUM Agent seems to be running"));
        Files.delete(home.resolve("rum.lck"));

        // A home without About.properties is refused, as is the equal build 3.8; only 3.7 with no
        // lock file gets 1.
        assertEquals(2, preInstall(null));
        assertTrue(hook.getErrorMsg().contains("greater than v3.8"));
        assertEquals(2, preInstall("3.8"));
        assertEquals("Already installed build is either same or superior to this build", hook.getErrorMsg());
        assertEquals(1, preInstall("3.7"));
    }

    @Test
    void postInstallDeletesTheOtherOsFiles() throws Exception {
        Files.createDirectories(home.resolve("bin"));
        // Install must remove the two .bat files and the .vbs file and keep the .sh script.
        for (String file : new String[] {"StopServer.bat", "bin/UpdateManager.bat", "bin/StartService.vbs", "bin/UpdateManager.sh"}) {
            Files.createFile(home.resolve(file));
        }
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        assertEquals(1, new RUMPostInstallerProcess().install(props));
        assertFalse(Files.exists(home.resolve("StopServer.bat")) || Files.exists(home.resolve("bin/UpdateManager.bat")) || Files.exists(home.resolve("bin/StartService.vbs")));
        assertTrue(Files.exists(home.resolve("bin/UpdateManager.sh")));
    }
}
