package org.nordemex;

/**
 * The metrics clock: a the last System.nanoTime, b the last frame's seconds, c the seconds in
 * all.
 */
class s {
	long a;
	double b;
	double c;

	s(byte unused) {
	}
}
