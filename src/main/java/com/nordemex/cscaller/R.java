package com.nordemex.cscaller;

public final class R {
    private R() {}
}
