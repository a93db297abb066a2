// Stand-in for the game SDK's receiver type: its @Subscribe methods get the SDK's answers.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
