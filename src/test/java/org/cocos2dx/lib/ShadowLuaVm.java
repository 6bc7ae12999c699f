package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Lua VM's side of Cocos2dxLuaJavaBridge for tests and the example: each call that reaches Lua is
 * recorded as "name(value)" (a global function) or "#handler(value)" / "release #handler" (a function handle).
 */
@Implements(Cocos2dxLuaJavaBridge.class)
public class ShadowLuaVm {
    /**
     * Static, so it outlives each test and each new application, and users clear it themselves. A
     * null value is recorded as "(null)".
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static int callLuaFunctionWithString(int handler, String value) {
        calls.add("#" + handler + "(" + value + ")");
        return 0;
    }

    @Implementation
    protected static int callLuaGlobalFunctionWithString(String functionName, String value) {
        calls.add(functionName + "(" + value + ")");
        return 0;
    }

    @Implementation
    protected static int retainLuaFunction(int handler) {
        calls.add("retain #" + handler);
        return 0;
    }

    @Implementation
    protected static int releaseLuaFunction(int handler) {
        calls.add("release #" + handler);
        return 0;
    }
}
