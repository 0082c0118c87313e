package com.nordemex.csr_config;

public final class R {
    private R() {}
}
