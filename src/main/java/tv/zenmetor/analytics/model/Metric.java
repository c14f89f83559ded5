package tv.zenmetor.analytics.model;

/**
 * Legacy model whose status codes the deprecated {@link tv.zenmetor.analytics.SmartLib} takes.
 */
@Deprecated
public class Metric {

  public enum BPStatusCode {
    SUCCESS,
    ERROR
  }
}
