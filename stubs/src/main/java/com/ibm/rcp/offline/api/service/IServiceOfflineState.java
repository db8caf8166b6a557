/*
 * Stand-in for the host's network state of the client's offline service: one of four constants,
 * compared with equals.
 */
package com.ibm.rcp.offline.api.service;

public interface IServiceOfflineState {

	IServiceOfflineState OFFLINE = new IServiceOfflineState() {
		public String toString() {
			return "OFFLINE";
		}
	};

	IServiceOfflineState OFFLINE_PENDING = new IServiceOfflineState() {
		public String toString() {
			return "OFFLINE_PENDING";
		}
	};

	IServiceOfflineState ONLINE = new IServiceOfflineState() {
		public String toString() {
			return "ONLINE";
		}
	};

	IServiceOfflineState ONLINE_PENDING = new IServiceOfflineState() {
		public String toString() {
			return "ONLINE_PENDING";
		}
	};
}
