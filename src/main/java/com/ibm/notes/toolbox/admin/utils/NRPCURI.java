package com.ibm.notes.toolbox.admin.utils;

import java.net.URI;

public class NRPCURI {
	URI uri;
	
	/**
	 * Scheme name used for URIs of this kind.
	 */
	public static final String SCHEME = "nrpc";
	
	public String getHost() {
		return null;
		
	}
	public String getPath() {
		return null;
		
	}
	public String getUserInfo() {
		return null;
		
	}
	public int getPort() {
		return 0;
		
	}
	public String getQuery() {
		return null;
		
	}
	public String getFragment() {
		return null;
		
		
	}

}
