/*
 * Launches an external command, either as one command string through Runtime.exec or as the path
 * plus an argument list through ProcessBuilder, and records an error message or the exit value for
 * the caller. Callers build it with the command path and arguments, use the setters to pick
 * options, call runProcess, and then read getErrorMsg or getExitValue. runProcess rewrites path
 * and script in place, and both launch branches share executionDirectory.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ProcessBuilderUtil {
	/**
	 * Built from the SystemRoot environment variable and ends with a separator, so a bare command
	 * name can be appended directly; for example, cmd.exe becomes SystemRoot\System32\cmd.exe.
	 */
	public static final String DEFAULT_WINDOWS_PATH = System.getenv("SystemRoot") + File.separator + "System32" + File.separator;
	private String path = null;
	private List<String> scriptArgs = null;
	private Map<String, String> passwordArgs = null;
	private boolean addWindowsPath = false;
	private boolean isDirectCommand = false;
	private boolean redirectErrorStream = false;
	private String script = "";
	private File executionDirectory = null;
	/**
	 * Stays -1 unless runProcess reads an exit value from a started process.
	 */
	private int exitValue = -1;
	private boolean retryGetExitValue = false;
	/**
	 * Only the exact string "true" selects the Runtime.exec branch, and doNotUseRuntime overrides
	 * it.
	 */
	private String useRunTime="false";
	private boolean doNotUseRuntime = false;
	private String errorMsg = null;
	
	
	/**
	 * Empty argument lists and maps are stored as null, so later code only needs null checks.
	 */
	public ProcessBuilderUtil(String path, List<String> scriptArgs, Map<String, String> passwordArgs, int timeout) {
		this.path = path;

		if(scriptArgs != null && scriptArgs.size() > 0) {
			this.scriptArgs = scriptArgs;
		}
		
		if(passwordArgs != null && passwordArgs.size() > 0) {
			this.passwordArgs = passwordArgs;
		}
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	public int getExitValue() {
		return exitValue;
	}
	
	public void setAddWindowsPath(boolean addWindowsPath) {
		this.addWindowsPath = addWindowsPath;
	}
	
	public void setDirectCommand(boolean isDirectCommand) {
		this.isDirectCommand = isDirectCommand;
	}
	
	public void setDoNotUseRuntime(boolean doNotUseRuntime) {
		this.doNotUseRuntime = doNotUseRuntime;
	}
	
	public void setRedirectErrorStream(boolean redirectErrorStream) {
		this.redirectErrorStream = redirectErrorStream;
	}
	
	public void setScript(String script) {
		this.script = script;
	}
	
	public void setExecutionDirectory(File executionDirectory) {
		this.executionDirectory = executionDirectory;
	}
	
	public void setRetryGetExitValue(boolean retryGetExitValue) {
		this.retryGetExitValue = retryGetExitValue;
	}
	
	public boolean runProcess() {
		Process proc = null;
		
		try {
			// Fails before any file check or launch and leaves the reason in errorMsg.
			if(this.path == null || this.path.isEmpty()) {
				this.errorMsg = "Command is null or empty";
				
				return false;
			}
			// Direct commands skip both the Windows prefix and the check that the file exists.
			if(!isDirectCommand) {
				
				if(addWindowsPath) {
					path = DEFAULT_WINDOWS_PATH + path;
				}

				File filePath = new File(path);

				if (!filePath.exists()) {
					this.errorMsg = "Command path does not exist";
					
					return false;
				}
			}
			
			// With no explicit script, the command string is rebuilt from path and the arguments,
			// so it includes any Windows prefix added above.
			if(script.isEmpty()) {
				script = this.getScriptArgs();
			} else if(!isDirectCommand && addWindowsPath) {
				script = DEFAULT_WINDOWS_PATH + script;
			}
					
			if (!doNotUseRuntime && "true".equals(useRunTime)) {

				Runtime runtime = Runtime.getRuntime();

				if (executionDirectory != null) {
					// execute the command with null environment parameters and from the given working directory
					proc = runtime.exec(script, null, executionDirectory);
				}
				else {
					proc = runtime.exec(script);
				}
			}
			else {
				// Each argument stays a separate list entry, so arguments that contain spaces are
				// not split the way the single-string Runtime.exec form splits them.
				ProcessBuilder processBuilder = new ProcessBuilder(path);

				if (scriptArgs != null) {
					processBuilder.command().addAll(scriptArgs);
				}

				if(passwordArgs != null) {
					RUMLog.log("STDOUT","Password args");
				}

				if(executionDirectory != null) {
					processBuilder.directory(executionDirectory);
				}

				if(redirectErrorStream) {
					processBuilder.redirectErrorStream(true);
				}

				// Both output streams are discarded, so the child cannot block on a full pipe and
				// none of its output reaches this process.
				processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
				proc=processBuilder.start();
			}				
		}
		catch (Exception e) {
			this.errorMsg = "Exception :: " + e.getMessage();
			
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
			return false;
		} finally {
			// Runs even after an exception once a process exists. exitValue does not wait: on a
			// process that is still running it throws, which is logged and leaves exitValue at -1.
			if(proc != null) {
				if(retryGetExitValue) {
					retryExit (proc);
				} else {
					try {
						exitValue = proc.exitValue();
					} catch (Exception e) {
						RUMLog.log("STDERR", LogConstants.getStackTrace(e));
					}
				}
				
				proc = null;
			}
		}
		// True only means the launch returned without an exception; whether the command succeeded
		// must be judged from getExitValue.
		return true;
	}
	
	/**
	 * Polls up to ten times. A zero exit returns at once, a nonzero exit is counted without
	 * waiting, and a running process costs a one-second sleep. For example, a process that exits
	 * with 0 after 2.5 seconds is seen on the fourth poll, while one that exits with 1 uses up the
	 * remaining polls at once and leaves exitValue at 1.
	 */
	private void retryExit(Process proc) {
		int count =0;
		while (count < 10) {
			try {
				exitValue = proc.exitValue();
				if (exitValue != 0) {
					count++;
					continue;
				} else {
					return;
				}
			} catch (IllegalThreadStateException ex) {
				try {
					Thread.sleep(1000l);
					++count;
				} catch (Exception e1) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(e1));
				}
				RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
				continue;
			}
		}
	}

	/**
	 * Joins path and arguments with single spaces and no quoting; for example, /bin/ls with [-l,
	 * /tmp] gives "/bin/ls -l /tmp".
	 */
	private String getScriptArgs() {
		StringBuilder scriptToExecute = new StringBuilder();

		scriptToExecute.append(path);

		if (scriptArgs != null) {
			for (int i = 0; i < scriptArgs.size(); i++) {
				scriptToExecute.append(" " + scriptArgs.get(i));
			}
		}

		return scriptToExecute.toString();
	}

}
