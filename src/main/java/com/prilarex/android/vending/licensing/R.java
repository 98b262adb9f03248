package com.prilarex.android.vending.licensing;

public final class R {
}
