// Stand-in for the game SDK (sign-in and payment are not rebuilt): it logs each call (tag UCGameSdk) and posts plain
// answers to the main looper, for every registered receiver's @Subscribe methods. Pay is always left unpaid.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static UCGameSdk sdk;
    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean initialised;
    private int lastId;

    public static UCGameSdk defaultSdk() {
        if (sdk == null) {
            sdk = new UCGameSdk();
        }
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        withActivity("initSdk", activity, params);
        initialised = true;
        answer(1);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check("login", activity, params);
        answer(4, "sid" + ++lastId);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check("exit", activity, params);
        answer(15, "exit");
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check("pay", activity, params);
        OrderInfo order = new OrderInfo(Float.parseFloat((String) params.get("amount")), "order" + ++lastId, 0);
        answer(7, order);
        answer(8, order);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check("submitRoleData", activity, params);
    }

    private void check(String call, Activity activity, SDKParams params)
            throws AliLackActivityException, AliNotInitException {
        withActivity(call, activity, params);
        if (!initialised) {
            throw new AliNotInitException();
        }
    }

    private static void withActivity(String call, Activity activity, SDKParams params) throws AliLackActivityException {
        Log.i(TAG, call + " " + params);
        if (activity == null) {
            throw new AliLackActivityException();
        }
    }

    private void answer(int event, Object... args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "answer " + event);
            for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
    }
}
