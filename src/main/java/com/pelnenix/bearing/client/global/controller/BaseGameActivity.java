package com.pelnenix.bearing.client.global.controller;

/** Base of the full-screen screens without a toolbar of their own (loading, splash). */
public class BaseGameActivity extends AViewController {
}
