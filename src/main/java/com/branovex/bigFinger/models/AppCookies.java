package com.branovex.bigFinger.models;

/** The app's session state, made once by MyApplication. */
public class AppCookies {
}
