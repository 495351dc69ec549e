/*
 * STAND-IN for MobTech's ShareSDK (cn.sharesdk): the WeChat app is not installed.
 */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
