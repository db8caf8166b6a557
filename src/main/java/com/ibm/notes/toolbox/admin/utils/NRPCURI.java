/*
 * Wraps a java.net.URI and returns its host, path, user info, port, query and fragment unchanged;
 * the constructor accepts any URI.
 */
package com.ibm.notes.toolbox.admin.utils;

import java.net.URI;

public class NRPCURI {
	URI uri;
	
	public static final String SCHEME = "nrpc";
	
	public NRPCURI(URI uri) {
		this.uri = uri;
	}
	
	public String getHost() {
		return uri.getHost();
		
	}
	public String getPath() {
		return uri.getPath();
		
	}
	public String getUserInfo() {
		return uri.getUserInfo();
		
	}
	/**
	 * As with java.net.URI, this is -1 when the URI has no port.
	 */
	public int getPort() {
		return uri.getPort();
		
	}
	public String getQuery() {
		return uri.getQuery();
		
	}
	public String getFragment() {
		return uri.getFragment();
		
		
	}

}
