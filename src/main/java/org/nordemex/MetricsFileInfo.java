package org.nordemex;

/**
 * The storage file to write: its index, whether it is empty, and whether it is reused and must
 * be truncated.
 */
class MetricsFileInfo {
	int index;
	boolean isNewFile;
	boolean overwrite;
}
