package com.nordemex.playbilling;

public final class R {
    private R() {}
}
