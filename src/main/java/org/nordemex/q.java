package org.nordemex;

/**
 * The storage file to write: a its index, b true when it is empty, c true when it is reused and
 * must be truncated.
 */
class q {
	int a;
	boolean b;
	boolean c;

	q(byte unused) {
	}
}
