/*
 * Singleton that records the last time the app came to the foreground and answers delayed focus
 * checks through callbacks. The holder class creates the instance on the first getInstance call,
 * and the constructor registers it with AppStatusManager, so timestamps are tracked only from then
 * on. Each check posts a delayed task that compares the focus state and the time since the last
 * foreground switch against the same delay.
 */
package com.ss.android.downloadlib.click;

import com.ss.android.downloadlib.DownloadThreadPool;
import com.ss.android.downloadlib.addownload.AdConfigHolder;
import com.ss.android.socialbase.downloader.common.AppStatusManager;

/**
 * 应用前后台状态监听器（单例）
 */
public class AppForegroundMonitor implements AppStatusManager.AppStatusChangeListener {

  /**
   * Stays 0 until the first foreground callback, so a focused app that has not switched since
   * registration counts as having been in the foreground longer than the delay.
   */
  private long lastForegroundTime = 0L;

  // 单例模式
  private static class InstanceHolder {
    private static AppForegroundMonitor instance = new AppForegroundMonitor();
  }

  public static AppForegroundMonitor getInstance() {
    return InstanceHolder.instance;
  }

  private AppForegroundMonitor() {
    AppStatusManager.getInstance().registerAppSwitchListener(this);
  }

  @Override
  public void onAppForeground() {
    lastForegroundTime = System.currentTimeMillis();
  }

  @Override
  public void onAppBackground() {
  }

  /**
   * 延迟后检查应用是否有焦点，且切到前台的时长是否超过指定延迟
   * @param target 回调
   * @param delay 延迟时间（毫秒）
   */
  public void checkFocusAfterDelay(final FocusCheckCallback target, final long delay) {
    if (target == null) {
      return;
    }
    // 延迟检查
    DownloadThreadPool.getInstance().postDelayed(new Runnable() {
      @Override
      public void run() {
        // false means the app is focused and has been in the foreground longer than delay; e.g.
        // with delay 1200, a switch at T and a check at T + 1200 gives 1200 > 1200, which is
        // false, so true is reported.
        if (AppStatusManager.getInstance().isAppFocus()
                && System.currentTimeMillis() - lastForegroundTime > delay) {
          target.onFocusChecked(false);
        } else {
          target.onFocusChecked(true);
        }
      }
    }, delay);
  }

  /**
   * 使用默认延迟5秒进行检查
   * @param target 回调
   */
  public void checkFocusWithDefaultDelay(final FocusCheckCallback target) {
    checkFocusAfterDelay(target, 5000L);
  }

  /**
   * 使用配置的延迟进行检查（从AdConfigHolder读取）
   * @param target 回调
   */
  public void checkFocusWithConfig(final FocusCheckCallback target) {
    if (target == null) {
      return;
    }
    int configKey = AdConfigHolder.getSettings().optInt(decodeString(0, 21, 2753), 1200);
    // Zero or negative configured values fall back to 1200 ms, as does a missing key through the
    // optInt default.
    int delay = configKey > 0 ? configKey : 1200;
    checkFocusAfterDelay(target, delay);
  }

  // =====以下是字符串解密方法=====
  private static short[] encodedStrings = {2722, 2729, 2724, 2722, 2730, 2718, 2720, 2735, 2718, 2739, 2724, 2738, 2740, 2733, 2741, 2718, 2725, 2724, 2733, 2720, 2744};
  private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) { chars[i] = (char) (encodedStrings[start + i] ^ key); }
    return new String(chars);
  }
  // =====以上是字符串解密方法=====
}
