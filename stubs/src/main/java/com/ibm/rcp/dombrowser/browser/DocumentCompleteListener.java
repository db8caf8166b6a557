/*
 * Stand-in for the host's browser listener that hears when a page's document has loaded.
 */
package com.ibm.rcp.dombrowser.browser;

public interface DocumentCompleteListener {

	void changed(DocumentCompleteEvent event);
}
