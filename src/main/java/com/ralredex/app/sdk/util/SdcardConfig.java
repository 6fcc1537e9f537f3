package com.ralredex.app.sdk.util;

import java.util.ArrayList;
import java.util.List;

public class SdcardConfig {
    public List include = new ArrayList();
    public List abandon = new ArrayList();
}
