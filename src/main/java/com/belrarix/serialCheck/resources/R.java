package com.belrarix.serialCheck.resources;

public final class R
{
    private R() {}

    public static final class xml
    {
        private xml() {}

        public static final int device_filter = 0x7f040000;
    }
}
