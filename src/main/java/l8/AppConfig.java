/*
 * Process-wide static settings; cameraNo starts at 1, the two strings at null.
 */
package l8;

/**
 * 配置：由宿主应用设置
 */
public class AppConfig {
    public static String appId;
    /**
     * 设备验证码
     */
    public static String verifyCode;
    /**
     * 通道号
     */
    public static int cameraNo = 1;
}
