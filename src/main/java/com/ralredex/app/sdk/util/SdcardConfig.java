/*
 * Lists parsed from the sdcard config; both start empty and stay empty when parsing fails.
 */
package com.ralredex.app.sdk.util;

import java.util.ArrayList;
import java.util.List;

public class SdcardConfig {
    public List<String> include = new ArrayList<>();
    public List<String> abandon = new ArrayList<>();
}
