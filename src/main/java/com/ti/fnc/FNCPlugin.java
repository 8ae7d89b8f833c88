/*
 * Plug-in class that keeps a static reference to itself between singletonInit and
 * singletonDispose, so getInstance returns null outside that window.
 */
package com.ti.fnc;

import com.ti.ccstudio.core.BaseCCSPlugin;

@SuppressWarnings({ "nls" })
public class FNCPlugin extends BaseCCSPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ti.fnc";

	private static FNCPlugin instance;
	
	@Override
	protected void singletonInit() {
		instance = this;
	}
	
	@Override
	protected void singletonDispose() {
	    instance = null;
	}
	
	public static FNCPlugin getInstance() {
		return instance;
	}

}
