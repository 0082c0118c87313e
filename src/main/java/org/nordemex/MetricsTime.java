package org.nordemex;

/**
 * The metrics clock: the last System.nanoTime, the last frame's seconds and the seconds in all.
 */
class MetricsTime {
	long lastNanoTime;
	double deltaSeconds;
	double totalSeconds;
}
