/*
 * Bridges the Cocos2d-x game to one channel delegate and to optional plugin delegates.
 * onLuaSdkInit runs once. It wires Java-to-Lua callbacks, creates the channel delegate, and on the
 * UI thread initializes it and then, now or deferred, each plugin named in the manifest. Plugins
 * are resolved by name through SdkConst and driven only by reflection: find the class, find a
 * declared method matched to the argument classes, then get an instance from a static getInstance
 * or a new object. Activity lifecycle and result callbacks fan out to the channel delegate and to
 * each plugin in sPluginList, which stays null until plugins start.
 */
package sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ChannelDelegate;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SdkMgr {

    private static final String TAG = "SdkMgr";

    // 渠道代理来管理的sdk
    private static ChannelDelegate sChannelDelegate;

    /**
     * C++/Lua环境是否已经初始化。
     */
    private static boolean sInited = false;
    public static void init(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * The first call does all the setup and later calls only log. initString is not read here.
     */
    public static void onLuaSdkInit(final String initString) {

        if (sInited) {
            Log.d(TAG, "Lua sdk is already inited! Don't init again.");
            return;
        }
        // The flag is set before any work, so a second call will not retry even if a step below
        // fails.
        sInited = true;

        // 设置 ToolUtil 接收调用 lua 的接口的实现
        ToolUtil.setCallLuaInterface(new ToolUtil.CallLuaInterface() {
            @Override
            public void callLuaGlobalFunctionWithString(final String luaFunctionName, final String string) {

                ((Cocos2dxActivity) ToolUtil.currentActivity).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(luaFunctionName, string);
                    }
                });
            }
        });

        // The cast requires the running activity to be a Cocos2dxActivity. The variable is final
        // so the Runnables below can capture it.
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();

        // 1、初始化渠道代理，调用所有插件的 init()
        try {
            // The delegate is assigned on the calling thread before the UI-thread post. Lifecycle
            // forwarding can therefore already see the object before its init() has run.
            sChannelDelegate = new ChannelDelegate();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 渠道代理初始化
                    sChannelDelegate.init();
                    Log.d(TAG, "ChannelDelegate init ok.");
                    // Plugins start in the same UI-thread pass, after the channel delegate's init.
                    // With delayInitPlugins set, the work is parked in ToolUtil.delayInitRunnable,
                    // and sPluginList stays null until that runnable runs. Until then, lifecycle
                    // calls reach only the channel delegate.
                    if (!ToolUtil.delayInitPlugins) {
                        Log.d(TAG, "SdkMgr.initPlugins now");
                        initPlugins(activity);
                    } else {
                        Log.d(TAG, "SdkMgr.initPlugins delay init");
                        ToolUtil.delayInitRunnable = new Runnable() {
                            @Override
                            public void run() {
                                initPlugins(activity);
                            }
                        };
                    }
                    Log.d(TAG, "All sdks init over.");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 初始化插件

    /**
     * 从 AndroidManifest 中读取的插件列表。
     */
    private static ArrayList<String> sPluginList;

    /**
     * Returns null until initPlugins has run. Callers get the live list itself.
     */
    public static ArrayList<String> getPluginList() {
        return sPluginList;
    }

    private static void initPlugins(final Activity activity) {

        String key = "com.privirix.plugins";
        String pluginListValue = ToolUtil.FindManifestData(key);

        // split takes a regex in which a bare | means alternation, so the pipe is escaped. For
        // example, "a|b" becomes ["a", "b"].
        String[] plugins = pluginListValue.split("\\|");

        // The wrapping ArrayList makes the list resizable. Its manifest order fixes the order of
        // init and of every later lifecycle call to plugins.
        sPluginList = new ArrayList(Arrays.asList(plugins));
        Log.d(TAG, "PluginList = " + sPluginList);

        for (String pluginName : sPluginList) {
            initPlugin(activity, pluginName);
        }
    }

    /**
     * 根据 pluginName 来获取该插件的代理类完整路径，并通过该代理类来初始化这个插件。
     * @param activity
     * @param pluginName
     */
    private static void initPlugin(Activity activity, String pluginName) {
        // Each failing step (unknown name, class absent, no matching init, no instance) logs or
        // returns quietly, so the loop in initPlugins goes on to the next plugin.
        String className = SdkConst.getPluginClassName(pluginName);

        if (className == null) {

            Log.e(TAG, String.format("获取不到插件(%s)的类路径，请在SdkConst.java中配置！", pluginName));
            return;
        }

        Log.d(TAG, "Init plugin :" + className);
        // The debug flag is boxed and the lookup uses Boolean.class, so a delegate must declare
        // init(Activity, Boolean) with the wrapper type. A method declared as init(Activity,
        // boolean) is not found.
        Object[] argsValue = new Object[]{activity, Cocos2dxActivity.isDebugMode()};
        Class<?> paramType1 = Activity.class;
        Class<?> paramType2 = Boolean.class;

        Class<?> delegateClass = getClassByName(className);
        if (delegateClass == null) {
            return;
        }

        Method initMethod = null;
        try {
            // getDeclaredMethod sees only methods declared on the delegate class itself, so an
            // init inherited from a superclass is not found.
            initMethod = delegateClass.getDeclaredMethod("init", paramType1, paramType2);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException: " + e.getMessage());
        }
        if (initMethod == null) {
            return;
        }

        // The instance is fetched only after the method lookup succeeds, so a class without init
        // is not instantiated.
        Object delegateInstance = getPluginInstance(delegateClass);
        if (delegateInstance == null) {
            return;
        }
        try {
            // An exception thrown inside init arrives as InvocationTargetException and is only
            // printed.
            initMethod.invoke(delegateInstance, argsValue);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private static Object getPluginInstance(Class<?> delegateClass) {
        /**
         * 如果插件定义了 getInstance 方法则，通过 getInstance 方法来获取对象
         * 否则初始化一个新的对象。
         */
        Object delegateInstance = null;
        Method getInstanceMethod = null;
        try {
            // getMethod sees only public methods, inherited ones included. It is invoked with a
            // null target, so getInstance must be static. Without it, every call builds a fresh
            // object, so later lifecycle calls reach a different instance from the one that ran
            // init.
            getInstanceMethod = delegateClass.getMethod("getInstance");
        } catch (NoSuchMethodException e) { }

        try {
            if (getInstanceMethod != null) {
                delegateInstance = getInstanceMethod.invoke(null);
            } else {
                // Needs an accessible no-argument constructor. Any caught failure leaves the
                // result null, which callers treat as "skip this plugin".
                delegateInstance = delegateClass.newInstance();
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return delegateInstance;
    }

    /**
     * Boxes each element so the array's runtime class is Integer[], matching plugin methods that
     * take Integer[]. For example, {0, -1} becomes {Integer 0, Integer -1}.
     */
    public static Integer[] toIntegerArray(final int[] intArray) {
        Integer[] intObjectArray = new Integer[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            intObjectArray[i] = intArray[i];
        }
        return intObjectArray;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult:requestCode = " + requestCode);

        /**
         * 渠道代理 onRequestPermissionsResult
         */
        try {
            ChannelDelegate channelDelegate = getChannelDelegate();
            if (channelDelegate != null) {
                // getMethod requires a public method, possibly inherited. Unlike the plugins, the
                // channel delegate receives primitive int and int[] parameters.
                Method method = channelDelegate.getClass().getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class);
                if (method != null) {
                    method.invoke(channelDelegate, requestCode, permissions, grantResults);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 所有插件 onRequestPermissionsResult
         */
        try {
            // sPluginList is null before plugins start, and then only the channel delegate is
            // notified.
            if (sPluginList != null) {
                for (String pluginName : sPluginList) {
                    // invokeDelegate matches on runtime argument classes, so plugins must declare
                    // onRequestPermissionsResult(Integer, String[], Integer[]). requestCode is
                    // autoboxed here and grantResults is converted.
                    invokeDelegate(SdkConst.getPluginClassName(pluginName), "onRequestPermissionsResult", new Object[]{requestCode, permissions, toIntegerArray(grantResults)});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult:requestCode = " + requestCode + ", resultCode = " + resultCode);

        /**
         * 所有插件 onActivityResult
         */
        if (sPluginList != null) {
            // Plugins are notified before the channel delegate, the reverse of
            // onRequestPermissionsResult, and must declare (Integer, Integer, Intent). The
            // substitute Intent also keeps invokeDelegate from calling getClass on null.
            for (String pluginName : sPluginList) {
                /**
                 * 如果data为null，则生成一个空的Intent，避免部分插件出现参数为null时崩溃。
                 */
                invokeDelegate(SdkConst.getPluginClassName(pluginName), "onActivityResult", new Object[]{requestCode, resultCode, data != null ? data : new Intent()});
            }
        }

        /**
         * 渠道代理 onActivityResult
         */
        ChannelDelegate channelDelegate = getChannelDelegate();
        if (channelDelegate == null) {
            return;
        }
        try {
            // The channel delegate receives the original data, which may be null.
            Method method = channelDelegate.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
            if (method != null) {
                method.invoke(channelDelegate, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onNewIntent(Intent intent) {
        // Only the channel delegate receives new intents. The lookup uses the argument's runtime
        // class, so an Intent subclass will not match a method declared with Intent, and a null
        // intent ends in a printed exception.
        invokeChannelDelegate("onNewIntent", new Object[]{intent});
    }

    /**
     * The channel delegate is called first, then each plugin in manifest order. Plugins need a
     * no-argument onResume declared on the delegate class.
     */
    public static void onResume() {
        if (getChannelDelegate() != null) {
            getChannelDelegate().onResume();
        }

        if (sPluginList != null) {
            for (String pluginName : sPluginList) {
                invokeDelegate(SdkConst.getPluginClassName(pluginName), "onResume", null);
            }
        }
    }

    /**
     * Same ordering and no-argument lookup as onResume.
     */
    public static void onStart() {
        if (getChannelDelegate() != null) {
            getChannelDelegate().onStart();
        }

        if (sPluginList != null) {
            for (String pluginName : sPluginList) {
                invokeDelegate(SdkConst.getPluginClassName(pluginName), "onStart", null);
            }
        }
    }

    /**
     * Same ordering and no-argument lookup as onResume.
     */
    public static void onStop() {
        if (getChannelDelegate() != null) {
            getChannelDelegate().onStop();
        }
        if (sPluginList != null) {
            for (String pluginName : sPluginList) {
                invokeDelegate(SdkConst.getPluginClassName(pluginName), "onStop", null);
            }
        }
    }

    /**
     * Same ordering and no-argument lookup as onResume.
     */
    public static void onPause() {
        if (getChannelDelegate() != null) {
            getChannelDelegate().onPause();
        }
        if (sPluginList != null) {
            for (String pluginName : sPluginList) {
                invokeDelegate(SdkConst.getPluginClassName(pluginName), "onPause", null);
            }
        }
    }

    /**
     * Same ordering and no-argument lookup as onResume.
     */
    public static void onDestroy() {
        if (getChannelDelegate() != null) {
            getChannelDelegate().onDestroy();
        }
        if (sPluginList != null) {
            for(String pluginName : sPluginList) {
                invokeDelegate(SdkConst.getPluginClassName(pluginName), "onDestroy", null);
            }
        }
    }


    /* ****************************************************************************
     * ChannelDelegate 代理方法实现 (开始)
     * ****************************************************************************
     */

    /**
     * 获取渠道联运
     * @return
     */
    public static ChannelDelegate getChannelDelegate() {
        return sChannelDelegate;
    }

    /**
     * 批量查询价格
     * @param skuStr
     * @param accountInfo
     */
    public static void batchQuerySkuPrice(final String skuStr, final String accountInfo) {
        // The null check runs on the calling thread and the delegate call later on the UI thread.
        // skuStr and accountInfo are passed through unparsed.
        if (getChannelDelegate() == null) {
            Log.w(TAG, "batchQuerySkuPrice failed: ChannelDelegate is non-existent.");
            return;
        }

        try {
            ((Cocos2dxActivity) Cocos2dxHelper.getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getChannelDelegate().batchQuerySkuPrice(skuStr, accountInfo);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 购买
     * @param params
     */
    public static void purchase(final Map<String, String> params) {
        if (getChannelDelegate() == null) {
            Log.w(TAG, "purchase failed: ChannelDelegate is non-existent.");
            return;
        }

        // Unlike batchQuerySkuPrice, this runs on the caller's thread.
        getChannelDelegate().purchase(params);
    }

    /**
     * 退出系统
     */
    public static void exitSystem() {
        try {
            ChannelDelegate channelDelegate = getChannelDelegate();
            // Any failure lands in the catch and falls back to ToolUtil.exitSystem: no delegate,
            // no exitSystem declared directly on its class, or an exception thrown inside it.
            channelDelegate.getClass().getDeclaredMethod("exitSystem").invoke(channelDelegate);
        } catch (Exception e) {
            Log.d(TAG, "default exitSystem");
            ToolUtil.exitSystem();
        }
    }

    /* ****************************************************************************
     * ChannelDelegate 代理方法实现 (结束)
     * ****************************************************************************
     */

    /**
     * 调用插件中的方法
     * 如果某个插件没有这个方法，Log 一下，继续下一个。
     *
     * @param delegateClassName
     * @param methodName
     * @param methodArgs
     */
    public static void invokeDelegate(String delegateClassName, String methodName, Object[] methodArgs) {
        Log.d(TAG, "invokeDelegate: className = " + delegateClassName + ", methodName = " + methodName);

        Class<?> delegateClass = getClassByName(delegateClassName);
        if (delegateClass == null) {
            return;
        }

        /**
         * 构造方法参数
         */
        Class<?>[] paramTypes = null;
        // Parameter types come from each argument's runtime class, so every element must be
        // non-null and primitives arrive boxed. For example, {5, data} looks up (Integer, Intent),
        // not (int, Intent). A null methodArgs looks up a no-argument method.
        if (methodArgs != null) {
            int length = methodArgs.length;
            paramTypes = new Class[length];
            for (int i = 0; i < length; ++i) {
                paramTypes[i] = methodArgs[i].getClass();
            }
        }
        Method method = null;
        try {
            method = delegateClass.getDeclaredMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException: " + e.getMessage());
        }
        if (method == null) {
            return;
        }

        // The method lookup comes before instantiation, so plugins lacking the method are not
        // constructed. getPluginInstance decides which object receives the call.
        Object delegateInstance = getPluginInstance(delegateClass);
        if (delegateInstance == null) {
            return;
        }
        try {
            method.invoke(delegateInstance, methodArgs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void invokeChannelDelegate(String methodName, Object[] args) {
        ChannelDelegate channelDelegate = getChannelDelegate();
        if (channelDelegate == null) {
            Log.w(TAG, "invokeChannelDelegate failed: ChannelDelegate non-existent");
            return;
        }
        try {
            Class<?> channelDelegateClass = channelDelegate.getClass();

            // Uses the same runtime-class matching as invokeDelegate, but against the existing
            // channel delegate object. A missing method is only logged and other failures are
            // printed.
            Class<?>[] paramTypes = null;
            try {
                if (args != null) {
                    int length = args.length;
                    paramTypes = new Class[length];
                    for (int i = 0; i < length; ++i) {
                        paramTypes[i] = args[i].getClass();
                    }
                }
                channelDelegateClass.getDeclaredMethod(methodName, paramTypes).invoke(channelDelegate, args);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "No such method: " + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据 className 获取类，如果类不存在，则Log，并返回 null
     * @param delegateClassName
     * @return
     */
    public static Class<?> getClassByName(String delegateClassName) {
        // 未在 SdkConst 中配置的插件没有类路径
        if (delegateClassName == null) {
            // Returning early keeps Class.forName from being handed null.
            return null;
        }
        Class<?> result;
        try {
            // Loads and initializes the class through the caller's class loader. Only
            // ClassNotFoundException is turned into a null result.
            result = Class.forName(delegateClassName);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, String.format("No such class：%s", delegateClassName));
            result = null;
        }
        return result;
    }
}
