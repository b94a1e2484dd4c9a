/*
 * Approves every patch upgrade unconditionally, since allowPatchUpgrade ignores the XmlData it is
 * given and returns true.
 */
package com.calvodex.appmanager.rum.sp.update;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;

public class RUMPatchValidator implements PatchValidator{

	@Override
	public boolean allowPatchUpgrade(XmlData xmlData) {
		return true;
	}

}
