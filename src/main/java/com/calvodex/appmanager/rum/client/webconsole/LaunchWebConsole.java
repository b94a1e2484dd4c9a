/*
 * Opens a URL in the desktop's default handler by running an external command through
 * ProcessBuilderUtil: rundll32 with the URL-protocol handler on Windows, and xdg-open elsewhere.
 * launchRUMWeb builds the agent console URL from the configured protocol, the local host name and
 * the agent port, and opens it only when the launch.browser system property asks for it.
 */
package com.calvodex.appmanager.rum.client.webconsole;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.ProcessBuilderUtil;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LaunchWebConsole {

	private static final String WIN_ID = "Windows";
	private static final String WIN_PATH = "rundll32.exe";
	private static final String UNIX_PATH = File.separator + "usr" + File.separator + "bin" + File.separator + "xdg-open";
	private static final String WIN_FLAG = "url.dll,FileProtocolHandler";

	/**
	 * call this with the desired URL
	 */
	public static boolean displayURL(final String url) {
		boolean windows = isWindowsPlatform();
		String path = null;
		List<String> scriptArgs = new ArrayList<>();
		ProcessBuilderUtil pb = null;
		// A true result only means that no exception escaped building or running the command. Any
		// exception is logged at debug level and gives false.
		try {
			if (windows) {
				path = WIN_PATH;
				// The handler flag and the URL go as two separate arguments, so the URL is not
				// split or re-quoted here.
				scriptArgs.add(WIN_FLAG);
				scriptArgs.add(url);
				pb = new ProcessBuilderUtil(path, scriptArgs, null,300);
				pb.setAddWindowsPath(true);
				pb.runProcess();
			} else {
				// Do a best guess on unix until we get a platform independent way   
				path = UNIX_PATH;
				scriptArgs.add(url);
				pb = new ProcessBuilderUtil(path, scriptArgs, null,300);
				pb.setDirectCommand(true);
				pb.runProcess();
			}	
			return true;
		} catch (Exception e) {
			RUMLog.debug("STDOUT", " LaunchWebConsole :: displayURL() :: Exception occured :: "+e.getMessage());
		}
		return false;
	}

	public static boolean isWindowsPlatform() {
		String os = System.getProperty("os.name");
		// A null os.name gives false, so an unknown platform falls through to the xdg-open branch.
		if (os != null && os.startsWith(WIN_ID)) return true;
		else return false;
	}

	public static void launchRUMWeb() {
		String launchBrowser = System.getProperty("launch.browser", "false");
		// Only the exact, case-sensitive value "true" opens the browser; the default is "false".
		if ("true".equals(launchBrowser)) {
			String hostName = "localhost";
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException exx) {
				hostName = "localhost";
			}
			displayURL(Constants.getRumAgentProtocol()+"://"+hostName+":"+Constants.getRUMAgentPort()+"/index.html");
		}
	}
}
