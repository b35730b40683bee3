package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Configurations for the RTM SDK.
 */
public class RtmConfig {
  /**
   * The App ID of your project.
   */
  public String appId = "";

  /**
   * User ID of the logged-in user.
   */
  public String userId = "";

  /**
   * RTM service area. Default is GLOB.
   */
  public RtmConstants.RtmAreaCode areaCode = RtmConstants.RtmAreaCode.GLOB;

  /**
   * Presence timeout. It is 300 default.
   */
  public int presenceTimeout = 300;

  /**
   * Whether use string type userId. It is true default.
   */
  public boolean useStringUserId = true;

  /**
   * The RTM event listener reference.
   */
  public RtmEventListener eventListener = null;

  /**
   * Log configuration.
   */
  public RtmLogConfig logConfig = new RtmLogConfig();

  /**
   * Proxy configuration.
   */
  public RtmProxyConfig proxyConfig = new RtmProxyConfig();

  /**
   * Encryption configuration.
   */
  public RtmEncryptionConfig encryptionConfig = new RtmEncryptionConfig();

  /**
   * Get the application id.
   *
   * @return The application id
   */
  @CalledByNative
  public String getAppId() {
      // appId and userId default to "", so native receives empty strings when the caller sets
      // neither.
      return appId;
  }

  /**
   * Get the user id.
   *
   * @return The user id
   */
  @CalledByNative
  public String getUserId() {
      return userId;
  }

  /**
   * Get the area code.
   *
   * @return The area code
   */
  @CalledByNative
  public int getAreaCode() {
      // areaCode reaches native as the int from getValue, with GLOB as the default.
      return RtmConstants.RtmAreaCode.getValue(areaCode);
  }

  /**
   * Get the presence timeout.
   *
   * @return The presence timeout
   */
  @CalledByNative
  public int getPresenceTimeout() {
      // presenceTimeout defaults to 300 and is passed through here with no range check.
      return presenceTimeout;
  }

  /**
   * Get whether to use string user id.
   *
   * @return Whether to use string user id
   */
  @CalledByNative
  public boolean isUseStringUserId() {
      return useStringUserId;
  }

  /**
   * Get the log config instance.
   *
   * @return The log config instance
   */
  @CalledByNative
  public RtmLogConfig getLogConfig() {
      // logConfig, proxyConfig and encryptionConfig are created with the config, so these getters
      // return non-null objects unless a caller assigns null to the public field.
      return logConfig;
  }

  /**
   * Get the proxy config instance.
   *
   * @return The proxy config instance
   */
  @CalledByNative
  public RtmProxyConfig getProxyConfig() {
      return proxyConfig;
  }

  /**
   * Get the encryption config instance.
   *
   * @return The encryption config instance
   */
  @CalledByNative
  public RtmEncryptionConfig getEncryptionConfig() {
      return encryptionConfig;
  }
}
