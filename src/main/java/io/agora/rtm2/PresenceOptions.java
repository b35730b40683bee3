package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

public class PresenceOptions {
  /**
   * Whether to include user IDs.
   */
  public boolean includeUserId = true;

  /**
   * Whether to include user states.
   */
  public boolean includeState = false;

  /**
   * Page.
   */
  public String page = "";

  /**
   * Get whether to include user IDs.
   *
   * @return Whether to include user IDs
   */
  @CalledByNative
  public boolean isIncludeUserId() {
      // Defaults ask for user IDs but not states; page is passed to native as "" rather than null
      // when unset.
      return includeUserId;
  }

  /**
   * Get whether to include user states.
   *
   * @return Whether to include user states
   */
  @CalledByNative
  public boolean isIncludeState() {
      return includeState;
  }

  /**
   * Get the page value.
   *
   * @return The page value
   */
  @CalledByNative
  public String getPage() {
      return page;
  }
}
