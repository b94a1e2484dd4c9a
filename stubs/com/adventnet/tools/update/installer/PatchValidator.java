package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

/**
 * Stand-in for the Update Manager's service pack validator type (the maker's, served by no registry).
 */
public interface PatchValidator {

    boolean allowPatchUpgrade(XmlData xmlData);
}
