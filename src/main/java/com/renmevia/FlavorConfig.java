package com.renmevia;

import com.renmevia.googleImpl.GoogleHelper;
import com.renmevia.obbImpl.ObbHelper;

import java.util.HashMap;
import java.util.Map;

public class FlavorConfig {
    /**
     * Builds a new map per call; keys are helper names, values whatever getInstance() returns.
     */
    public static Map<String, DexPluginHelperInterface> createPluginMap() {
        Map<String, DexPluginHelperInterface> ret = new HashMap<>();
        ret.put("GoogleHelper", GoogleHelper.getInstance());
        ret.put("ObbHelper", ObbHelper.getInstance());
        return ret;
    }
}
