/*
 * Holds a ZipFile reference together with a loaded flag; the class has no behavior of its own.
 */
package com.nordemex.racerclassics;

import java.util.zip.ZipFile;

public final class ZipFileHandle
{
    public ZipFile zipFile;
    public boolean loaded;
}
