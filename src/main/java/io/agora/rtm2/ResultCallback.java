package io.agora.rtm2;

/**
 * The callback for operation result.
 *
 * @param <T> The type of the response info
 */
public interface ResultCallback<T> {
  /**
   * Success callback for an operation.
   * @param responseInfo The response info data
   */
  void onSuccess(T responseInfo);

  /**
   * Failure callback for an operation.
   * @param errorInfo The error info data
   */
  void onFailure(ErrorInfo errorInfo);
}
