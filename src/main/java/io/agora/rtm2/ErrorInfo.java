package io.agora.rtm2;

/**
 * Error info of RTM API operations.
 * <p>
 * This class contains the error code and error reason of the failed RTM API operations.
 */
public class ErrorInfo {
  private RtmConstants.RtmErrorCode errorCode;
  private String reason = "";
  private String operation = "";
  /**
   * reason and operation keep their "" defaults here, so the getters return "" rather than null
   * unless null is passed to a longer constructor.
   */
  public ErrorInfo(RtmConstants.RtmErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  public ErrorInfo(RtmConstants.RtmErrorCode errorCode, String reason) {
    this.errorCode = errorCode;
    this.reason = reason;
  }

  public ErrorInfo(RtmConstants.RtmErrorCode errorCode, String reason, String operation) {
    this.errorCode = errorCode;
    this.reason = reason;
    this.operation = operation;
  }

  /**
   * Get the error code of an RTM API error.
   * @return The error code
   */
  public RtmConstants.RtmErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Get the error reason of an RTM API error.
   * @return The reason
   */
  public String getErrorReason() {
    return reason;
  }

  /**
   * Getter method for operation.
   *
   * @return The operation value
   */
  public String getOperation() {
    return operation;
  }

  /**
   * Override method for toString.
   * @return String value
   */
  @Override
  public String toString() {
    // With operation left as "", the text reads "RTM ERROR:  failed, error code: ..." with two
    // spaces before "failed".
    return "RTM ERROR: " + operation +
            " failed, error code: " + errorCode + ", reason: " + reason;
  }
}
