package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ChannelDelegate;
import com.privirix.qcsdk.abroad.activity.LoginActivity;
import com.privirix.qcsdk.abroad.activity.RegisterActivity;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.Session;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ShadowLuaVm;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import sdk.SdkMgr;

/**
 * The host's part for the tests: starts the game's activity and the SDKs as Lua does, and reads what
 * reaches Lua. Robolectric gives each test a new application while static state stays, so each start
 * inits the SDKs again, as a new process would.
 */
public final class LuaHost {
    /**
     * Static methods only.
     */
    private LuaHost() {}

    public static AppActivity start() {
        return launch().get();
    }

    /** Launches the game's activity and inits the SDKs from Lua, afresh as in a new process. */
    public static ActivityController<AppActivity> launch() {
        // ShadowLuaVm.calls is static and still holds the previous test's calls.
        ShadowLuaVm.calls.clear();
        try {
            // Without this reset, SdkMgr counts itself inited from an earlier test, and the SDKs
            // stay bound to that test's application. The names must match SdkMgr's private fields,
            // or this throws AssertionError.
            Field inited = SdkMgr.class.getDeclaredField("sInited");
            inited.setAccessible(true);
            inited.setBoolean(null, false);
            Field channel = SdkMgr.class.getDeclaredField("sChannelDelegate");
            channel.setAccessible(true);
            channel.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // As Lua does once the game's activity is up.
        Cocos2dxLuaJavaBridge.notifySdkInitOk("google", 1);
        idle();
        return app;
    }

    /** Runs what is queued on the main thread, the GL thread's work included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calls that reached Lua so far, as "function(value)". */
    public static List<String> luaCalls() {
        // Idles first, so posted callbacks have reached Lua before the list is read.
        idle();
        return ShadowLuaVm.calls;
    }

    /**
     * Runs the main thread until the condition holds, at most 10 s: the SDK's requests answer from
     * other threads.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Wall-clock time, because the answers come from real threads. The looper's clock only
        // runs what is already due.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // Checked before the timeout, so a condition met on the last pass still succeeds.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives the other threads time to post their answers.
            Thread.sleep(20);
        }
    }

    /** Waits for the first call to the Lua function and gives its value. */
    public static String awaitLua(String function) throws InterruptedException {
        // A one-element array lets the lambda hand back the value.
        String[] value = new String[1];
        await(() -> {
            // Takes the first matching call in the whole list, so callers clear it first when an
            // older call may match.
            for (String call : ShadowLuaVm.calls) {
                if (call.startsWith(function + "(")) {
                    // "onX({\"a\":1})" becomes {"a":1}: the name, "(" and the closing ")" are cut
                    // off.
                    value[0] = call.substring(function.length() + 1, call.length() - 1);
                    return true;
                }
            }
            return false;
        });
        return value[0];
    }

    /** Builds and sets up the screen the program started next, which must be of that class. */
    public static <T extends Activity> T nextScreen(Class<T> type) {
        idle();
        // Consumes the recorded start. It is null when nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs out as Lua does, when anyone is logged in, and waits until the session is empty. */
    public static void logOut() throws InterruptedException {
        // With nobody logged in, there is nothing to call or wait for.
        if (Session.instance.getLoginType() != AccountInfo.AccountType.None) {
            ChannelDelegate.logout();
            await(() -> Session.instance.getLoginType() == AccountInfo.AccountType.None);
        }
    }

    /**
     * Logs out whoever is logged in, then, as a player does on the login screen Lua opens, registers
     * the new account and logs in with it; returns once Lua has onQCGPLoginSucc.
     */
    public static void registerAndLogIn(String account, String password) throws InterruptedException {
        logOut();
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LoginActivity login = nextScreen(LoginActivity.class);
        login.onClickRegisterBtn(login.accountInput);
        RegisterActivity register = nextScreen(RegisterActivity.class);
        register.accountInput.setText(account);
        register.passwordInput.setText(password);
        register.passwordVerifyInput.setText(password);
        register.protocolCheckBox.setChecked(true);
        register.onClickRegisterBtn(register.accountInput);
        // The register screen finishes only once the account is made, so logging in waits for it.
        await(register::isFinishing);
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        // Cleared so awaitLua cannot match an older onQCGPLoginSucc.
        ShadowLuaVm.calls.clear();
        login.onClickNormalLogin(login.accountInput);
        awaitLua("onQCGPLoginSucc");
    }

    /**
     * Until closed, requests whose address ends with path ("" for every request) cannot connect, as with the
     * network down.
     */
    public static AutoCloseable offline(String path) throws IOException {
        ProxySelector online = ProxySelector.getDefault();
        int closedPort;
        // Port 0 picks a free port. The socket is closed at once, so nothing listens there and
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // endsWith("") holds for every address. Only connections that consult the default
                // ProxySelector are affected.
                return Collections.singletonList(uri.toString().endsWith(path) ? nowhere : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Puts back the selector that was set before, so nested offline calls must be closed in
        // reverse order.
        return () -> ProxySelector.setDefault(online);
    }

    /** The last code the SDK server stand-in sent to an email address or phone number (waits for the first). */
    public static String outbox(String address) throws Exception {
        // The sdkserver.outbox property names the folder, with one file per address. Without the
        // property, Paths.get throws.
        Path file = Paths.get(System.getProperty("sdkserver.outbox"), address);
        await(() -> Files.exists(file));
        // trim drops the trailing line break.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    }
}
