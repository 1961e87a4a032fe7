/*
 * Plain holder pairing a queried domain, its query type and an answer name.
 */
package com.pelmezo.freevpn;

class DnsQueryInfo {
	String domain;
	int queryType;
	String answerName;
}
