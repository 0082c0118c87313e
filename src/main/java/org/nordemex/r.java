package org.nordemex;

/**
 * A metrics event in memory: a its URL-encoded JSON, b the next event in the list.
 */
class r {
	String a;
	r b;

	r(byte unused) {
	}
}
