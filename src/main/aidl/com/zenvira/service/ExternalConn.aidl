package com.zenvira.service;

// The relay service's interface, bound by the action com.zenvira.aidl.external.
interface ExternalConn {
	String requestForString(int reqMode, String reqInfo);
}
