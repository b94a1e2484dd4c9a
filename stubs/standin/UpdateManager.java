package standin;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.PatchValidator;

import java.util.Properties;

/**
 * Stand-in for the Update Manager's part in installing a service pack (the maker's, served by no registry):
 * UpdateManager HOME VALIDATOR PREINSTALL POSTINSTALL creates the three hooks by class name, asks the validator,
 * runs the pre-install hook with home=HOME and, only when it answers 1, the post-install hook.
 */
public class UpdateManager {

    public static void main(String[] args) throws Exception {
        PatchValidator validator = (PatchValidator) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        boolean allowed = validator.allowPatchUpgrade(new XmlData());
        ConsoleOut.println(args[1] + " :: allowPatchUpgrade :: " + allowed);
        Properties props = new Properties();
        props.setProperty("home", args[0]);
        if (allowed && install(args[2], props) == 1) {
            install(args[3], props);
        }
    }

    private static int install(String className, Properties props) throws Exception {
        PrePostProcessInterface hook = (PrePostProcessInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        int result = hook.install(props);
        ConsoleOut.println(className + " :: install :: " + result + " :: " + hook.getErrorMsg());
        return result;
    }
}
