/*
 * Hosts the Unity game and connects it to the UC game SDK. On launch it checks a stored consent
 * flag: without it, a privacy dialog is shown and the SDK is initialized only after the user
 * agrees; with it, initialization runs at once. Two event receivers are registered in onCreate and
 * removed in onDestroy. They turn SDK callbacks into a Unity message or into sending the app home
 * and killing the process. The public methods Login, Logout, Pay and RoleInfo pass their arguments
 * to the SDK and only print SDK exceptions.
 */
package com.mivinex.lslssdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {
    private static final String PRIVACY_POLICY_URL =
            "https://privacy.example/doc/oppoys.html";
    private static final String TAG = "MainActivity";
    /**
     * Both context and activity are set to this in onCreate; getActivity falls back to
     * UnityPlayer.currentActivity only while activity is still null.
     */
    private Context context;
    private Activity activity;
    private String extra_param;
    private String _extendInfo;
    private static String sChannel = "";

    final String USER_STATE_SP = "USER_STATE_SP";
    final String ALREADY_AGREE = "ALREADY_AGREE";
    // 游戏ID（由平台分配）
    private static final int GameID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            handleOpenURL(data);
        }

        // 隐私政策确认
        SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        // Defaults to false, so a fresh install shows the dialog. A false stored after the user
        // disagreed also shows it again on the next launch.
        boolean agreed = prefs.getBoolean("agreed", false);

        // 隐私政策显示
        if (!agreed) {
            showPrivacyDialog();
        } else {
            initGameSDK();
        }

        // Registered whether or not consent is given yet, so both receivers are in place before
        // initGameSDK can run from the dialog's agree button.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        UCGameSdk.defaultSdk().registerSDKEventReceiver(payReceiver);

    }

    /**
     * Builds the init parameters: the game id, portrait orientation, and a flag telling the SDK
     * the game has not requested permissions itself. A failure is only printed, and nothing
     * retries the call.
     */
    private void sdkInit() {

        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(GameID);
        gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        sdkParams.put("game_had_request_permission", false);
        try {
            UCGameSdk.defaultSdk().initSdk(getActivity(), sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    private Activity getActivity()
    {
        if (this.activity == null)
        {
            return UnityPlayer.currentActivity;
        }
        return this.activity;
    }


    /**
     * The SDK routes each callback by the event number in its Subscribe annotation; these payment
     * handlers only log.
     */
    SDKEventReceiver payReceiver = new SDKEventReceiver() {
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo){
            // 支付下单成功
            if(orderInfo != null)
            {
                String str = orderInfo.getOrderAmount() +","+ orderInfo.getOrderId() +","+ orderInfo.getPayWay();
            }
            Log.i(TAG, "pay succ");
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            if(orderInfo != null){
                String str = orderInfo.getOrderAmount() +","+ orderInfo.getOrderId() +","+ orderInfo.getPayWay();
            }
            Log.i(TAG, "页面关闭");
        }

    };

    /**
     * Handles the init, login, logout, exit and account-switch callbacks. Only login success,
     * logout success and exit do any work.
     */
    SDKEventReceiver receiver = new SDKEventReceiver() {

        @Subscribe(event = 1)
        private void onInitSucc() {
        }

        @Subscribe(event = 2)
        private void onInitFailed(String desc) {
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // The sid fills both fields, so sid "abc" gives {"user_id":"abc", "token":"abc"}.
            String msg = "{\"user_id\":\"" + sid + "\", \"token\":\"" + sid + "\"}";
            // Delivered to the Unity GameObject named SDKManager, calling its OnLoginSuccess
            // method with the JSON string.
            UnityPlayer.UnitySendMessage("SDKManager", "OnLoginSuccess", msg);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Log.e(TAG, "onLogoutSucc=============");
            // 回到桌面并结束进程
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_HOME);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The home intent is started before the process is killed, so the launcher is brought
            // to the front first.
            MainActivity.this.startActivity(mIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
        }

        @Subscribe(event = 15)
        private void onExit(String desc) {
            // 回到桌面并结束进程
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            // Same home-then-kill shutdown as onLogoutSucc.
            mIntent.addCategory(Intent.CATEGORY_HOME);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MainActivity.this.startActivity(mIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String desc) {
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String desc) {
        }
    };


    public void Login() {
        Log.e(TAG, "Login");
        try {
            // Passes null as the login parameters. Login results arrive through receiver, not as a
            // return value.
            UCGameSdk.defaultSdk().login(getActivity(), null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }


    public void Logout() {
        Log.e(TAG, "Logout=============");
        try {
            // Starts the SDK's exit flow rather than a logout, and takes
            // UnityPlayer.currentActivity directly instead of getActivity.
            UCGameSdk.defaultSdk().exit(UnityPlayer.currentActivity, null);

        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends only orderId, price, userID and sign to the SDK; productName, productDesc, notifyUrl,
     * callbackInfo, productID and serverID go unused.
     */
    public void Pay(String orderId,String productName,String productDesc,float price,String userID,String notifyUrl,String callbackInfo,String productID,String serverID, String sign) {

        Map<String, String> orderInfo = new HashMap<>();
        // The cast truncates toward zero, so a price of 6.99 is sent as amount "6".
        int int_price = (int) price;
        orderInfo.put("amount", String.valueOf(int_price));
        orderInfo.put("cpOrderId", orderId);
        orderInfo.put("accountId", userID);
        orderInfo.put("signType", "MD5");
        SDKParams sdkParams = new SDKParams();
        sdkParams.putAll(orderInfo);
        // The caller supplies sign. It is added after the order fields, next to the declared MD5
        // signType.
        sdkParams.put("sign", sign);
        try {
            UCGameSdk.defaultSdk().pay(getActivity(), sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Gives an intent delivered to the running activity the same URI handling as the launch
        // intent in onCreate.
        super.onNewIntent(intent);
        if (intent != null) {
            Uri data = intent.getData();
            handleOpenURL(data);

        }
    }

    private void handleOpenURL(Uri uri) {

    }


    public void PaySuccessBack(String orderId,String userID,String serverID,String productID,float price) {

        // Only logs userID; the other arguments are unused.
        Log.e(TAG, userID);


    }

    public void RoleInfo(String RoleID, String RoleName, String RoleLevel, String ZoneID, String ZoneName, String Balance) {
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("roleId", RoleID);
        sdkParams.put("roleName", RoleName);
        // Long.valueOf throws NumberFormatException for text like "12a". The catch clauses below
        // cover only the two SDK exceptions, so that error reaches the caller.
        sdkParams.put("roleLevel", Long.valueOf(RoleLevel));
        SharedPreferences roles = getSharedPreferences("roleCTime", MODE_PRIVATE);
        // On the first call for a RoleID, the current time in seconds becomes the creation time,
        // for example 123456789 ms giving 123456. Later calls read back the stored value, so each
        // role reports a stable roleCTime.
        long createTime = roles.getLong(RoleID, System.currentTimeMillis()/1000);
        // Written back on every call. After the first call this rewrites the same value, and apply
        // saves asynchronously.
        roles.edit().putLong(RoleID, createTime).apply();
        sdkParams.put("roleCTime", createTime);
        sdkParams.put("zoneId", ZoneID);
        sdkParams.put("zoneName", ZoneName);
        try {
            // Passes this rather than getActivity; Balance is never sent.
            UCGameSdk.defaultSdk().submitRoleData(this, sdkParams);
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered so the SDK no longer dispatches events to this destroyed
        // activity.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(payReceiver);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }


    public void doGetTokenAndSsoid(){

    }

    /**
     * 隐私协议同意弹窗，弹出后先加载隐私协议网页
     */
    private void showPrivacyDialog() {
        // 1. 创建最外层容器
        ScrollView scrollView = new ScrollView(this);
        // Stretches the scroll content to fill the viewport when it is shorter.
        scrollView.setFillViewport(true); // 确保内容自适应高度

        // 2. 创建内容容器（垂直布局）
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 3. 添加WebView
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(PRIVACY_POLICY_URL);

        // 设置WebView高度（屏幕高度的60%）
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int webViewHeight = (int) (displayMetrics.heightPixels * 0.6f);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(webViewHeight, dpToPx(400)) // 最大400dp
        );
        webView.setLayoutParams(webViewParams);

        // 4. 创建按钮容器（水平布局）
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        buttonLayout.setGravity(Gravity.END); // 关键属性设置按钮靠右对齐
        buttonLayout.setPadding(0, dpToPx(16), 0, 0); // 顶部添加一些间距

        // 5. 创建自定义样式的按钮（使用透明背景按钮）
        TypedValue typedValue = new TypedValue();
        // Looks up the theme's button-bar style and passes its resource id as defStyleRes, giving
        // both buttons that flat look.
        getTheme().resolveAttribute(android.R.attr.buttonBarButtonStyle, typedValue, true);
        int buttonStyle = typedValue.resourceId;

        Button btnDisagree = new Button(this, null, 0, buttonStyle);//不同意
        Button btnAgree = new Button(this, null, 0, buttonStyle);//同意

        // 设置按钮文字
        btnDisagree.setText("不同意");
        btnAgree.setText("同意");

        // 6. 组装视图层次
        buttonLayout.addView(btnDisagree);
        buttonLayout.addView(btnAgree);

        //WebView 和 按钮组 添加进竖向线性容器
        linearLayout.addView(webView);
        linearLayout.addView(buttonLayout);
        scrollView.addView(linearLayout);

        // 7. 构建并显示AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 设置自定义视图
        builder.setView(scrollView);
        // Also stops the back key from dismissing the dialog, so the user must press one of the
        // two buttons.
        builder.setCancelable(false); // 禁止点击外部关闭

        final AlertDialog dialog = builder.create();

        // 8. 设置按钮监听器
        btnAgree.setOnClickListener(v -> {
            saveAgreement(true);
            dialog.dismiss();
            // Initialization runs only after the flag is saved and the dialog is closed.
            initGameSDK();
        });

        btnDisagree.setOnClickListener(v -> {
            saveAgreement(false);
            dialog.dismiss();
            // Saves the refusal and finishes the activity without initializing the SDK; the dialog
            // returns on the next launch.
            finish();
        });

        // 9. 显示对话框并调整大小
        dialog.show();

        // 设置对话框宽度（屏幕宽度的90%）
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The dialog's window attributes are adjusted only after show(). copyFrom keeps the
        // existing attributes and changes just the size.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Width is 90% of the screen: 1080px gives 972px.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.9);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * dp转px工具方法
     * @param dp 需要转换的值
     * @return 转换后的px值
     */
    private int dpToPx(int dp) {
        // Multiplies dp by the display density and truncates: 16dp at density 2.75 is 44.0, which
        // becomes 44px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * The single route to sdkInit, reached either from onCreate when consent is stored or from the
     * agree button.
     */
    private void initGameSDK() {
        Log.e(TAG, "SDKINIT");
        sdkInit(); // 同意隐私协议后，调用SDK初始化接口
    }

    private void saveAgreement(boolean agree) {
        SharedPreferences prefs = getSharedPreferences("privacy", MODE_PRIVATE);
        // Writes the same "agreed" key in the "privacy" file that onCreate reads; apply saves
        // asynchronously.
        prefs.edit().putBoolean("agreed", agree).apply();
    }

}
