package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the Update Manager's pre/post install hook type (the maker's, served by no registry).
 * install() answers 1 to go on, anything else to stop.
 */
public interface PrePostProcessInterface {

    int install(Properties props);

    int revert(Properties props);

    boolean isFilesToBeBackedUp();

    Object[] getFilesToModify();

    String getErrorMsg();
}
