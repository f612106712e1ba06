/*
 * Reusable holder for one HBase Result. It starts at Result.EMPTY_RESULT and clear restores that
 * value, so if setResult is only ever given non-null results, getResult never returns null.
 */
package cn.com.nordeno.yita.resource.hbase.impl;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import org.apache.hadoop.hbase.client.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ResultBuffer {
  static final Logger log = LoggerFactory.getLogger(                            ResultBuffer.class);

  private Result result = Result.EMPTY_RESULT;
  @InterfaceAudience.Private
  public ResultBuffer() {}

  @InterfaceAudience.Private
  public Result getResult() {
    return result;
  }

  @InterfaceAudience.Private
  public void setResult(Result result) {
    this.result = result;
  }

  @InterfaceAudience.Private
  public void clear() {
    this.result = Result.EMPTY_RESULT;
  }
}
